/*
 * Stores and reads study data (installed packages, attempts, review states, sessions and ratings)
 * through a Room database, using the SQLite driver statement API. Every write runs inside a
 * writable transaction via performSuspending, mostly through adapters built once in init that hold
 * a fixed SQL string and bind a row's fields to its positional parameters. Each read prepares a
 * statement on the connection it is handed, resolves column indexes by name, maps each result row
 * to a row object and closes the statement in a finally block or use. Methods returning Flow are
 * registered with createFlow against table names, so they re-run when those tables change, while
 * suspend queries run once in a read-only call. The sessions table holds two kinds of row told
 * apart by fixed ids: 'active' for the current session and 'migration-notice' for a pending
 * notice.
 */
package cn.bravovan.classics.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-backed StudyDao; it keeps one RoomDatabase for all calls, and init builds every adapter
 * before any public method can run.
 */
public class StudyDao_Impl(
  __db: RoomDatabase,
) : StudyDao {
  /**
   * Database each method runs against; connections are borrowed per call through performSuspending
   * or createFlow, never kept in a field.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapters, one per entity, each pairing an INSERT OR REPLACE statement with a bind step
   * that fills parameters in the same order as its column list.
   */
  private val __insertAdapterOfPackageRow: EntityInsertAdapter<PackageRow>

  private val __insertAdapterOfAttemptRow: EntityInsertAdapter<AttemptRow>

  private val __insertAdapterOfReviewRow: EntityInsertAdapter<ReviewRow>

  private val __insertAdapterOfSessionRow: EntityInsertAdapter<SessionRow>

  private val __insertAdapterOfRatingRow: EntityInsertAdapter<RatingRow>

  /**
   * Update adapter for attempts, used only by updateAttempt.
   */
  private val __updateAdapterOfAttemptRow: EntityDeleteOrUpdateAdapter<AttemptRow>

  init {
    this.__db = __db
    // INSERT OR REPLACE turns a save into an upsert: a new row that conflicts with an existing one
    // on a unique key replaces it instead of failing.
    this.__insertAdapterOfPackageRow = object : EntityInsertAdapter<PackageRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `packages` (`id`,`audioJson`,`installedAt`,`origin`,`revoked`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PackageRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.audioJson)
        statement.bindLong(3, entity.installedAt)
        statement.bindText(4, entity.origin)
        // Booleans are stored as integers, so revoked = true binds 1 and false binds 0; readers
        // below turn any nonzero value back into true.
        val _tmp: Int = if (entity.revoked) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    this.__insertAdapterOfAttemptRow = object : EntityInsertAdapter<AttemptRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `attempts` (`id`,`groupKey`,`packageId`,`groupId`,`mode`,`finishedAt`,`localDay`,`zone`,`hinted`,`grade`,`durationMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AttemptRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.groupKey)
        statement.bindText(3, entity.packageId)
        statement.bindText(4, entity.groupId)
        statement.bindText(5, entity.mode)
        statement.bindLong(6, entity.finishedAt)
        statement.bindText(7, entity.localDay)
        statement.bindText(8, entity.zone)
        val _tmp: Int = if (entity.hinted) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // grade is nullable and bindText needs a non-null String, so an ungraded attempt writes
        // SQL NULL at parameter 10, which readers map back to null through isNull.
        val _tmpGrade: String? = entity.grade
        if (_tmpGrade == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpGrade)
        }
        // Parameter positions 1 to 11 must line up with the column list in createQuery; reordering
        // either one alone would store values in the wrong columns.
        statement.bindLong(11, entity.durationMs)
      }
    }
    // A review row is a groupKey plus stateJson text; the JSON is written and read as an opaque
    // string and never parsed here.
    this.__insertAdapterOfReviewRow = object : EntityInsertAdapter<ReviewRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `reviews` (`groupKey`,`stateJson`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReviewRow) {
        statement.bindText(1, entity.groupKey)
        statement.bindText(2, entity.stateJson)
      }
    }
    // Session rows are an id plus JSON text; the id alone decides whether session() (id 'active')
    // or migrationNotice() (id 'migration-notice') will see the row.
    this.__insertAdapterOfSessionRow = object : EntityInsertAdapter<SessionRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sessions` (`id`,`json`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
      }
    }
    // Every rating field is bound as non-null, unlike the grade of an attempt.
    this.__insertAdapterOfRatingRow = object : EntityInsertAdapter<RatingRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ratings` (`id`,`attemptId`,`grade`,`ratedAt`,`localDay`,`zone`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RatingRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.attemptId)
        statement.bindText(3, entity.grade)
        statement.bindLong(4, entity.ratedAt)
        statement.bindText(5, entity.localDay)
        statement.bindText(6, entity.zone)
      }
    }
    this.__updateAdapterOfAttemptRow = object : EntityDeleteOrUpdateAdapter<AttemptRow>() {
      // SET rewrites every column including id, while the WHERE value is the same entity.id, so
      // the id never changes; a row whose id is absent is simply left as it is, and OR ABORT makes
      // a constraint violation throw and undo this statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `attempts` SET `id` = ?,`groupKey` = ?,`packageId` = ?,`groupId` = ?,`mode` = ?,`finishedAt` = ?,`localDay` = ?,`zone` = ?,`hinted` = ?,`grade` = ?,`durationMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AttemptRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.groupKey)
        statement.bindText(3, entity.packageId)
        statement.bindText(4, entity.groupId)
        statement.bindText(5, entity.mode)
        statement.bindLong(6, entity.finishedAt)
        statement.bindText(7, entity.localDay)
        statement.bindText(8, entity.zone)
        val _tmp: Int = if (entity.hinted) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpGrade: String? = entity.grade
        if (_tmpGrade == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpGrade)
        }
        statement.bindLong(11, entity.durationMs)
        // Parameter 12 feeds the WHERE clause and repeats the id bound at parameter 1.
        statement.bindText(12, entity.id)
      }
    }
  }

  /**
   * isReadOnly false and inTransaction true: like every write in this class, the insert runs in a
   * writable transaction.
   */
  public override suspend fun savePackage(row: PackageRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPackageRow.insert(_connection, row)
  }

  /**
   * The returned Long is the row id SQLite reports for the insert, a number separate from the text
   * id bound at parameter 1.
   */
  public override suspend fun insertAttempt(row: AttemptRow): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAttemptRow.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun saveReview(row: ReviewRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfReviewRow.insert(_connection, row)
  }

  public override suspend fun saveSession(row: SessionRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSessionRow.insert(_connection, row)
  }

  public override suspend fun insertRating(row: RatingRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRatingRow.insert(_connection, row)
  }

  /**
   * handle reports how many rows changed, but the count is dropped, so a caller learns nothing
   * when no stored attempt had this id.
   */
  public override suspend fun updateAttempt(row: AttemptRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfAttemptRow.handle(_connection, row)
  }

  public override fun packages(): Flow<List<PackageRow>> {
    val _sql: String = "SELECT * FROM packages ORDER BY installedAt DESC"
    // The block re-runs whenever the packages table is invalidated and emits a fresh list each
    // time, newest installedAt first.
    return createFlow(__db, false, arrayOf("packages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name on every run, so the mapping holds whatever order SELECT *
        // returns the columns in; a missing column makes the query throw.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioJson: Int = getColumnIndexOrThrow(_stmt, "audioJson")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: MutableList<PackageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PackageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioJson: String
          _tmpAudioJson = _stmt.getText(_columnIndexOfAudioJson)
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpRevoked: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as revoked; for example 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp != 0
          _item = PackageRow(_tmpId,_tmpAudioJson,_tmpInstalledAt,_tmpOrigin,_tmpRevoked)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when mapping throws, so repeated Flow
        // runs do not pile up open statements.
        _stmt.close()
      }
    }
  }

  public override suspend fun allPackages(): List<PackageRow> {
    // This query has no ORDER BY, so row order is whatever SQLite returns, unlike the installedAt
    // ordering of packages().
    val _sql: String = "SELECT * FROM packages"
    // isReadOnly true and inTransaction false: a one-shot read that emits nothing when the table
    // changes later.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioJson: Int = getColumnIndexOrThrow(_stmt, "audioJson")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: MutableList<PackageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PackageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioJson: String
          _tmpAudioJson = _stmt.getText(_columnIndexOfAudioJson)
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpRevoked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp != 0
          _item = PackageRow(_tmpId,_tmpAudioJson,_tmpInstalledAt,_tmpOrigin,_tmpRevoked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun attempts(): Flow<List<AttemptRow>> {
    // Newest attempt first; re-emits on any change to the attempts table.
    val _sql: String = "SELECT * FROM attempts ORDER BY finishedAt DESC"
    return createFlow(__db, false, arrayOf("attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfHinted: Int = getColumnIndexOrThrow(_stmt, "hinted")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<AttemptRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttemptRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpHinted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHinted).toInt()
          _tmpHinted = _tmp != 0
          // Testing isNull before getText keeps a NULL grade as null instead of reading it as
          // text.
          val _tmpGrade: String?
          if (_stmt.isNull(_columnIndexOfGrade)) {
            _tmpGrade = null
          } else {
            _tmpGrade = _stmt.getText(_columnIndexOfGrade)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item =
              AttemptRow(_tmpId,_tmpGroupKey,_tmpPackageId,_tmpGroupId,_tmpMode,_tmpFinishedAt,_tmpLocalDay,_tmpZone,_tmpHinted,_tmpGrade,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allAttempts(): List<AttemptRow> {
    // Same query and row mapping as attempts(), read once instead of observed.
    val _sql: String = "SELECT * FROM attempts ORDER BY finishedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfHinted: Int = getColumnIndexOrThrow(_stmt, "hinted")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<AttemptRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttemptRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpHinted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHinted).toInt()
          _tmpHinted = _tmp != 0
          val _tmpGrade: String?
          if (_stmt.isNull(_columnIndexOfGrade)) {
            _tmpGrade = null
          } else {
            _tmpGrade = _stmt.getText(_columnIndexOfGrade)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item =
              AttemptRow(_tmpId,_tmpGroupKey,_tmpPackageId,_tmpGroupId,_tmpMode,_tmpFinishedAt,_tmpLocalDay,_tmpZone,_tmpHinted,_tmpGrade,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun attempt(id: String): AttemptRow? {
    val _sql: String = "SELECT * FROM attempts WHERE id=?"
    // The id is bound as the single parameter; no matching row yields null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfHinted: Int = getColumnIndexOrThrow(_stmt, "hinted")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: AttemptRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          val _tmpHinted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHinted).toInt()
          _tmpHinted = _tmp != 0
          val _tmpGrade: String?
          if (_stmt.isNull(_columnIndexOfGrade)) {
            _tmpGrade = null
          } else {
            _tmpGrade = _stmt.getText(_columnIndexOfGrade)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _result =
              AttemptRow(_tmpId,_tmpGroupKey,_tmpPackageId,_tmpGroupId,_tmpMode,_tmpFinishedAt,_tmpLocalDay,_tmpZone,_tmpHinted,_tmpGrade,_tmpDurationMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun reviews(): Flow<List<ReviewRow>> {
    // No ORDER BY, so list order is not defined; re-emits on changes to the reviews table.
    val _sql: String = "SELECT * FROM reviews"
    return createFlow(__db, false, arrayOf("reviews")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _result: MutableList<ReviewRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewRow
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          _item = ReviewRow(_tmpGroupKey,_tmpStateJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allReviews(): List<ReviewRow> {
    val _sql: String = "SELECT * FROM reviews"
    // One-shot read of every review, with the same mapping as reviews().
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _result: MutableList<ReviewRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewRow
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          _item = ReviewRow(_tmpGroupKey,_tmpStateJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun review(key: String): ReviewRow? {
    val _sql: String = "SELECT * FROM reviews WHERE groupKey=?"
    // Looks up by groupKey and returns null when no row has that key.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _result: ReviewRow?
        if (_stmt.step()) {
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          _result = ReviewRow(_tmpGroupKey,_tmpStateJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun session(): SessionRow? {
    // The id is a fixed literal, so rows saved under any other id, the migration notice included,
    // are never returned here.
    val _sql: String = "SELECT * FROM sessions WHERE id='active'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: SessionRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = SessionRow(_tmpId,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // The migration notice is kept as a special row of the sessions table.
  public override suspend fun migrationNotice(): String? {
    // Only the json column is selected, so it is read at index 0; the result is null both when the
    // row is missing and when its json is NULL.
    val _sql: String = "SELECT json FROM sessions WHERE id='migration-notice'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun hasSession(): Flow<Boolean> {
    // EXISTS always yields one row holding 0 or 1, so the false branch below applies only if no
    // row comes back at all.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM sessions WHERE id='active')"
    // Observes the whole sessions table, so saving or clearing the migration-notice row also
    // re-runs this check even though the answer depends only on the 'active' row.
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allRatings(): List<RatingRow> {
    // Oldest rating first, the opposite of the newest-first order used for attempts.
    val _sql: String = "SELECT * FROM ratings ORDER BY ratedAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfRatedAt: Int = getColumnIndexOrThrow(_stmt, "ratedAt")
        val _columnIndexOfLocalDay: Int = getColumnIndexOrThrow(_stmt, "localDay")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _result: MutableList<RatingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RatingRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpGrade: String
          _tmpGrade = _stmt.getText(_columnIndexOfGrade)
          val _tmpRatedAt: Long
          _tmpRatedAt = _stmt.getLong(_columnIndexOfRatedAt)
          val _tmpLocalDay: String
          _tmpLocalDay = _stmt.getText(_columnIndexOfLocalDay)
          val _tmpZone: String
          _tmpZone = _stmt.getText(_columnIndexOfZone)
          _item =
              RatingRow(_tmpId,_tmpAttemptId,_tmpGrade,_tmpRatedAt,_tmpLocalDay,_tmpZone)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removePackage(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM packages WHERE id=?"
    // use closes the statement even if step throws; deleting an id that is not stored changes
    // nothing and raises nothing.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * The row changes only when both id and origin match; for example markRevoked("p1", "store",
   * true) binds 1, "p1", "store", and a package "p1" stored with another origin keeps its old
   * flag.
   */
  public override suspend fun markRevoked(
    id: String,
    origin: String,
    revoked: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE packages SET revoked=? WHERE id=? AND origin=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Same 1/0 encoding the package insert adapter uses for revoked.
      val _tmp: Int = if (revoked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _argIndex = 3
      _stmt.bindText(_argIndex, origin)
      _stmt.step()
    }
  }

  /**
   * Deletes only the migration-notice row, leaving the active session in place.
   */
  public override suspend fun clearMigrationNotice(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM sessions WHERE id='migration-notice'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * No WHERE clause: this removes every sessions row, the active session and the migration notice
   * alike.
   */
  public override suspend fun clearSession(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sessions"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes every attempt; stored ratings are not touched by this statement.
   */
  public override suspend fun clearAttempts(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM attempts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes every review state, whatever its groupKey.
   */
  public override suspend fun clearReviews(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM reviews"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes every rating row.
   */
  public override suspend fun clearRatings(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM ratings"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * No type converters are needed, since every column maps straight to text or an integer and
   * booleans are converted inline above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
