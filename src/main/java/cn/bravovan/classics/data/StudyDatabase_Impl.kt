package cn.bravovan.classics.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class StudyDatabase_Impl : StudyDatabase() {
  private val _studyDao: Lazy<StudyDao> = lazy {
    StudyDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "60c5d77181acf182dad1c8e6c6e0eeda", "d57fd6cad0b0185c83842f0e22c86dfe") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `packages` (`id` TEXT NOT NULL, `audioJson` TEXT NOT NULL, `installedAt` INTEGER NOT NULL, `origin` TEXT NOT NULL DEFAULT '', `revoked` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attempts` (`id` TEXT NOT NULL, `groupKey` TEXT NOT NULL, `packageId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `mode` TEXT NOT NULL, `finishedAt` INTEGER NOT NULL, `localDay` TEXT NOT NULL, `zone` TEXT NOT NULL, `hinted` INTEGER NOT NULL, `grade` TEXT, `durationMs` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reviews` (`groupKey` TEXT NOT NULL, `stateJson` TEXT NOT NULL, PRIMARY KEY(`groupKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ratings` (`id` TEXT NOT NULL, `attemptId` TEXT NOT NULL, `grade` TEXT NOT NULL, `ratedAt` INTEGER NOT NULL, `localDay` TEXT NOT NULL, `zone` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '60c5d77181acf182dad1c8e6c6e0eeda')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `packages`")
        connection.execSQL("DROP TABLE IF EXISTS `attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `reviews`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `ratings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPackages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPackages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackages.put("audioJson", TableInfo.Column("audioJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackages.put("installedAt", TableInfo.Column("installedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackages.put("origin", TableInfo.Column("origin", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPackages.put("revoked", TableInfo.Column("revoked", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPackages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPackages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPackages: TableInfo = TableInfo("packages", _columnsPackages, _foreignKeysPackages, _indicesPackages)
        val _existingPackages: TableInfo = TableInfo.read(connection, "packages")
        if (!_infoPackages.equals(_existingPackages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |packages(cn.bravovan.classics.data.PackageRow).
              | Expected:
              |""".trimMargin() + _infoPackages + """
              |
              | Found:
              |""".trimMargin() + _existingPackages)
        }
        val _columnsAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttempts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("groupKey", TableInfo.Column("groupKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("packageId", TableInfo.Column("packageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("localDay", TableInfo.Column("localDay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("zone", TableInfo.Column("zone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("hinted", TableInfo.Column("hinted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("grade", TableInfo.Column("grade", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAttempts: TableInfo = TableInfo("attempts", _columnsAttempts, _foreignKeysAttempts, _indicesAttempts)
        val _existingAttempts: TableInfo = TableInfo.read(connection, "attempts")
        if (!_infoAttempts.equals(_existingAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |attempts(cn.bravovan.classics.data.AttemptRow).
              | Expected:
              |""".trimMargin() + _infoAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingAttempts)
        }
        val _columnsReviews: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReviews.put("groupKey", TableInfo.Column("groupKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviews.put("stateJson", TableInfo.Column("stateJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviews: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReviews: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReviews: TableInfo = TableInfo("reviews", _columnsReviews, _foreignKeysReviews, _indicesReviews)
        val _existingReviews: TableInfo = TableInfo.read(connection, "reviews")
        if (!_infoReviews.equals(_existingReviews)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reviews(cn.bravovan.classics.data.ReviewRow).
              | Expected:
              |""".trimMargin() + _infoReviews + """
              |
              | Found:
              |""".trimMargin() + _existingReviews)
        }
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = TableInfo.read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(cn.bravovan.classics.data.SessionRow).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsRatings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRatings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("attemptId", TableInfo.Column("attemptId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("grade", TableInfo.Column("grade", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("ratedAt", TableInfo.Column("ratedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("localDay", TableInfo.Column("localDay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatings.put("zone", TableInfo.Column("zone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRatings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRatings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRatings: TableInfo = TableInfo("ratings", _columnsRatings, _foreignKeysRatings, _indicesRatings)
        val _existingRatings: TableInfo = TableInfo.read(connection, "ratings")
        if (!_infoRatings.equals(_existingRatings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ratings(cn.bravovan.classics.data.RatingRow).
              | Expected:
              |""".trimMargin() + _infoRatings + """
              |
              | Found:
              |""".trimMargin() + _existingRatings)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "packages", "attempts", "reviews", "sessions", "ratings")
  }

  public override fun clearAllTables() {
    super.performClear(false, "packages", "attempts", "reviews", "sessions", "ratings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StudyDao::class, StudyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): StudyDao = _studyDao.value
}
