/*
 * Creates the app-wide objects once per process: a Room database with two migrations, content and
 * learning repositories over it, a playback hub and a coroutine scope. A collector started in
 * onCreate rewrites revokedPackages from the package table every time that table emits. The
 * database and repositories are lateinit, so reading them before onCreate runs throws.
 */
package cn.bravovan.classics

import android.app.Application
import androidx.room.Room
import cn.bravovan.classics.data.ContentRepository
import cn.bravovan.classics.data.LearningRepository
import cn.bravovan.classics.data.StudyDatabase
import cn.bravovan.classics.playback.PlaybackHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ClassicsApplication : Application() {
    /**
     * SupervisorJob stops one failed child from cancelling the others, and Main.immediate skips
     * redispatch when already on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var database: StudyDatabase
        private set
    lateinit var content: ContentRepository
        private set
    lateinit var learning: LearningRepository
        private set
    val playback = PlaybackHub()
    val revokedPackages = MutableStateFlow<Set<String>>(emptySet())

    override fun onCreate() {
        super.onCreate()
        // The migrations let existing version 1 or 2 files upgrade in place.
        database = Room.databaseBuilder(this, StudyDatabase::class.java, "classics.db")
            .addMigrations(StudyDatabase.MIGRATION_1_2, StudyDatabase.MIGRATION_2_3)
            .build()
        content = ContentRepository(this, database.dao())
        learning = LearningRepository(database)
        // Keep the set of revoked package ids in sync with the database
        appScope.launch {
            // For example, packages a (revoked) and b (not revoked) give {"a"}.
            database.dao().packages().collect { packages -> revokedPackages.value = packages.filter { it.revoked }.map { it.id }.toSet() }
        }
    }
}
