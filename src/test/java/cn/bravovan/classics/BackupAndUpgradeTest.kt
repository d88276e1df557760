package cn.bravovan.classics

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.Room
import cn.bravovan.classics.core.Grade
import cn.bravovan.classics.core.OfflineAudioPackage
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import cn.bravovan.classics.data.ContentReference
import cn.bravovan.classics.data.LearningBackup
import cn.bravovan.classics.data.RatingRow
import cn.bravovan.classics.data.StudyDatabase
import cn.bravovan.classics.data.contentJson
import cn.bravovan.classics.ui.ClassicsViewModel
import cn.bravovan.classics.ui.preferences
import java.io.File
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupAndUpgradeTest {
    private val app get() = Stub.app
    private val dao get() = app.database.dao()
    private lateinit var model: ClassicsViewModel
    private val manifest by lazy { runBlocking { app.content.manifest(Stub.endpoint, "daxue-jing1-qinglang") } }

    @Before fun start() {
        Stub.connect()
        model = ClassicsViewModel(app)
        awaitUntil { model.catalogLoaded.value }
    }

    @After fun stop() = model.viewModelScope.cancel()

    private fun file(name: String, text: String? = null) = Uri.fromFile(File(app.cacheDir, name).apply { text?.let(::writeText) })

    private fun records() = runBlocking { Triple(dao.allAttempts(), dao.allReviews(), dao.allRatings()) }

    @Test fun exportedBackupRestoresRecordsAndSettingsIntoAFreshInstall() = runBlocking {
        app.learning.complete(manifest, "g1", "s:g1:0:0", PracticeMode.LEARN, true, null, 4_000)
        app.learning.complete(manifest, "g2", "s:g2:0:0", PracticeMode.LISTEN, false, null)
        app.learning.rate("s:g1:0:0", Grade.FLUENT)
        app.preferences.edit { it[doublePreferencesKey("speed")] = 1.25; it[intPreferencesKey("fixed")] = 5 }
        val before = records()
        val backup = file("backup.json")
        assertEquals("备份已导出", model.act { export(backup) })

        // A fresh install: no records and no settings.
        withContext(Dispatchers.IO) { app.database.clearAllTables() }
        app.preferences.edit { it.clear() }
        model.act { inspectBackup(backup) }
        val preview = model.backupPreview.value!!
        assertEquals(2 to 1, preview.attempts.size to preview.ratings.size)
        assertEquals(Stub.endpoint, preview.settings["endpoint"])
        model.dismissBackup()
        assertEquals(Triple(emptyList<Any>(), emptyList<Any>(), emptyList<Any>()), records())

        model.act { inspectBackup(backup) }
        assertEquals("学习记录与设置已恢复", model.act { restore() })
        assertNull(model.backupPreview.value)
        assertEquals(before, records())
        val prefs = app.preferences.data.first()
        assertEquals(Triple(1.25, 5, Stub.endpoint), Triple(prefs[doublePreferencesKey("speed")], prefs[intPreferencesKey("fixed")], prefs[stringPreferencesKey("endpoint")]))
    }

    @Test fun badBackupsAreRefusedAndChangeNothing() = runBlocking {
        app.learning.complete(manifest, "g1", "s:g1:0:0", PracticeMode.LEARN, false, null)
        val before = records()
        val good = contentJson.decodeFromString(LearningBackup.serializer(), app.learning.export(mapOf("speed" to "1.0")))
        val attempt = good.attempts.single()
        fun refused(name: String, text: String): String? = model.act { inspectBackup(file(name, text)) }.also { assertNull(model.backupPreview.value) }
        fun refused(backup: LearningBackup) = refused("bad.json", contentJson.encodeToString(LearningBackup.serializer(), backup))
        assertTrue(refused("text.json", "not json")!!.isNotEmpty())
        assertEquals("备份过大", refused("large.json", " ".repeat(5_000_001)))
        assertEquals("不支持的备份", refused(good.copy(schemaVersion = 4)))
        assertEquals("备份包含重复记录", refused(good.copy(attempts = good.attempts + attempt)))
        assertEquals("评级记录重复", refused(good.copy(ratings = List(2) { RatingRow("r", attempt.id, "FLUENT", 1, attempt.localDay, attempt.zone) })))
        assertEquals("Failed requirement.", refused(good.copy(ratings = listOf(RatingRow("r", "nobody", "FLUENT", 1, attempt.localDay, attempt.zone)))))
        assertEquals("Failed requirement.", refused(good.copy(settings = mapOf("speed" to "9"))))
        assertEquals("内容版本引用无效", refused(good.copy(contentVersions = listOf(ContentReference("p", "e", "c", "v", "XYZ")))))
        assertEquals(before, records())

        // Restoring is refused while a session plays.
        val device = Device(app)
        model.act { inspectBackup(file("good.json", contentJson.encodeToString(LearningBackup.serializer(), good))) }
        model.act { start(manifest, PracticeSettings(), PracticeMode.LISTEN, 0, online = true, selectedEndpoint = Stub.endpoint) }
        device.play { model.playback.value.active }
        assertEquals("请先结束当前练习", model.act { restore() })
        device.shutDown()
    }

    /** Writes a database as versions 1 and 2 of the app left it. */
    private fun legacy(name: String, version: Int) {
        val path = app.getDatabasePath(name).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            val added = if (version == 2) ", origin TEXT NOT NULL DEFAULT '', revoked INTEGER NOT NULL DEFAULT 0" else ""
            db.execSQL("CREATE TABLE packages (id TEXT NOT NULL PRIMARY KEY, manifestJson TEXT NOT NULL, installedAt INTEGER NOT NULL$added)")
            db.execSQL("CREATE TABLE attempts (id TEXT NOT NULL, groupKey TEXT NOT NULL, packageId TEXT NOT NULL, groupId TEXT NOT NULL, mode TEXT NOT NULL, finishedAt INTEGER NOT NULL, localDay TEXT NOT NULL, zone TEXT NOT NULL, hinted INTEGER NOT NULL, grade TEXT" + (if (version == 2) ", durationMs INTEGER NOT NULL DEFAULT 0" else "") + ", PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE reviews (groupKey TEXT NOT NULL, stateJson TEXT NOT NULL, PRIMARY KEY(groupKey))")
            db.execSQL("CREATE TABLE sessions (id TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY(id))")
            if (version == 2) db.execSQL("CREATE TABLE ratings (id TEXT NOT NULL, attemptId TEXT NOT NULL, grade TEXT NOT NULL, ratedAt INTEGER NOT NULL, localDay TEXT NOT NULL, zone TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO packages (id, manifestJson, installedAt) VALUES (?, ?, 7), ('broken', '{}', 8)", arrayOf(manifest.packageId, contentJson.encodeToString(PackageManifest.serializer(), manifest)))
            db.execSQL("INSERT INTO attempts (id, groupKey, packageId, groupId, mode, finishedAt, localDay, zone, hinted, grade) VALUES ('a1', ?, ?, 'g1', 'LEARN', 1, '2026-01-02', 'UTC', 0, 'FLUENT')", arrayOf(manifest.groupKey("g1"), manifest.packageId))
            db.execSQL("INSERT INTO sessions (id, json) VALUES ('active', '{}')")
            db.version = version
        }
    }

    @Test fun databasesFromVersionsOneAndTwoUpgrade() = runBlocking {
        for (version in 1..2) {
            legacy("legacy$version.db", version)
            val db = Room.databaseBuilder(app, StudyDatabase::class.java, "legacy$version.db")
                .addMigrations(StudyDatabase.MIGRATION_1_2, StudyDatabase.MIGRATION_2_3).build()
            val upgraded = db.dao()
            val row = upgraded.allPackages().single()
            assertEquals(Triple(manifest.packageId, 7L, false), Triple(row.id, row.installedAt, row.revoked))
            val offline = contentJson.decodeFromString(OfflineAudioPackage.serializer(), row.audioJson)
            assertEquals(manifest.groupKey("g1"), offline.toPracticeManifest().groupKey("g1"))
            assertEquals(listOf("a1" to 0L), upgraded.allAttempts().map { it.id to it.durationMs })
            assertNull(upgraded.session())
            assertEquals("old-checkpoint-cleared", upgraded.migrationNotice())
            db.close()
        }
    }

    @Test fun theUpgradeNoticeShowsOnceOnTheNextStart() {
        runBlocking { app.database.openHelper.writableDatabase.execSQL("INSERT INTO sessions (id,json) VALUES ('migration-notice','old-checkpoint-cleared')") }
        val first = ClassicsViewModel(app)
        awaitUntil { first.catalogLoaded.value }
        assertEquals("升级已清理旧版经文缓存；未完成的旧练习需重新开始当前组", first.message.value)
        val second = ClassicsViewModel(app)
        awaitUntil { second.catalogLoaded.value }
        assertNull(second.message.value)
    }
}
