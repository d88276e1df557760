/*
 * Room database at schema version 3 exposing one DAO, with two step migrations. Version 1 to 2
 * adds columns with defaults so existing rows stay valid and creates the ratings table. Version 2
 * to 3 rebuilds packages: each stored manifest is decoded and re-encoded as an offline audio
 * package in a new table, which then replaces the old one. The same step wipes every saved session
 * and leaves a 'migration-notice' row that StudyDao.migrationNotice reads.
 */
package cn.bravovan.classics.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.bravovan.classics.core.OfflineAudioPackage
import cn.bravovan.classics.core.PackageManifest

@Database(entities = [AttemptRow::class, ReviewRow::class, SessionRow::class, PackageRow::class, RatingRow::class],
    version = 3, exportSchema = true)
abstract class StudyDatabase : RoomDatabase() {
    abstract fun dao(): StudyDao
    companion object {
        /**
         * SQLite requires a DEFAULT for NOT NULL columns added to a table that already holds rows.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE packages ADD COLUMN origin TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE packages ADD COLUMN revoked INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE attempts ADD COLUMN durationMs INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE TABLE IF NOT EXISTS ratings (id TEXT NOT NULL, attemptId TEXT NOT NULL, grade TEXT NOT NULL, ratedAt INTEGER NOT NULL, localDay TEXT NOT NULL, zone TEXT NOT NULL, PRIMARY KEY(id))")
        } }
        val MIGRATION_2_3 = object : Migration(2, 3) { override fun migrate(db: SupportSQLiteDatabase) {
            // secure_delete makes SQLite overwrite deleted content, so the dropped manifests and
            // sessions are not left in free pages; the cursor is closed immediately.
            db.query("PRAGMA secure_delete=ON").close()
            db.execSQL("CREATE TABLE IF NOT EXISTS packages_cloud (id TEXT NOT NULL PRIMARY KEY, audioJson TEXT NOT NULL, installedAt INTEGER NOT NULL, origin TEXT NOT NULL DEFAULT '', revoked INTEGER NOT NULL DEFAULT 0)")
            // Cursor indexes 0 to 4 follow this column order: id, manifestJson, installedAt,
            // origin, revoked.
            db.query("SELECT id, manifestJson, installedAt, origin, revoked FROM packages").use { c ->
                while (c.moveToNext()) {
                    // Rows whose manifest cannot be converted are dropped.
                    val audio = runCatching { contentJson.decodeFromString(PackageManifest.serializer(), c.getString(1)) }
                        .mapCatching { contentJson.encodeToString(OfflineAudioPackage.serializer(), OfflineAudioPackage.from(it)) }
                        .getOrNull() ?: continue
                    // Copies id, installedAt, origin and revoked unchanged, with only the JSON
                    // column converted.
                    db.execSQL("INSERT INTO packages_cloud (id,audioJson,installedAt,origin,revoked) VALUES (?,?,?,?,?)",
                        arrayOf(c.getString(0), audio, c.getLong(2), c.getString(3), c.getInt(4)))
                }
            }
            // Every session row goes, including 'active', so hasSession becomes false and
            // migrationNotice returns 'old-checkpoint-cleared'.
            db.execSQL("DELETE FROM sessions"); db.execSQL("INSERT INTO sessions (id,json) VALUES ('migration-notice','old-checkpoint-cleared')")
            // The old table is dropped only after all rows were copied, and the rename gives
            // packages its new shape.
            db.execSQL("DROP TABLE packages"); db.execSQL("ALTER TABLE packages_cloud RENAME TO packages")
        } }
    }
}
