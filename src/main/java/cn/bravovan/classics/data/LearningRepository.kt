/*
 * Records practice attempts and ratings in a Room database, keeps each group's review state in
 * step with them, and exports or restores the learning history as JSON. complete and rate each run
 * in one transaction: they decode the group's stored ReviewState, pass it through
 * ReviewScheduler.rate and write the result back. export snapshots the tables into a
 * LearningBackup, validateBackup checks a backup's text and contents, and restore revalidates
 * before replacing the stored rows.
 */
package cn.bravovan.classics.data

import androidx.room.withTransaction
import cn.bravovan.classics.core.Grade
import cn.bravovan.classics.core.OfflineAudioPackage
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import cn.bravovan.classics.core.RecitationPlanner
import cn.bravovan.classics.core.ReviewScheduler
import cn.bravovan.classics.core.ReviewState
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

class LearningRepository(private val db: StudyDatabase) {
    private val dao = db.dao()

    /**
     * Stores the attempt under the manifest's group key. Modes other than LISTEN and PASSAGE also
     * advance the review state with a null grade and the hinted flag. The saved session is then
     * replaced by sessionJson, or cleared when it is null.
     */
    suspend fun complete(
        manifest: PackageManifest,
        groupId: String,
        attemptId: String,
        mode: PracticeMode,
        hinted: Boolean,
        sessionJson: String?,
        durationMs: Long = 0,
    ): Unit = db.withTransaction {
        val today = LocalDate.now()
        val key = manifest.groupKey(groupId)
        // -1 means the attempt was already recorded, so the review state is left alone
        val inserted = dao.insertAttempt(
            AttemptRow(attemptId, key, manifest.packageId, groupId, mode.name, System.currentTimeMillis(), today.toString(), ZoneId.systemDefault().id, hinted, null, durationMs)
        ) != -1L
        if (inserted && mode != PracticeMode.LISTEN && mode != PracticeMode.PASSAGE) {
            // A group with no review row yet passes null as the old state.
            val oldState = dao.review(key)?.let {
                contentJson.decodeFromString(ReviewState.serializer(), it.stateJson)
            }
            dao.saveReview(ReviewRow(key, contentJson.encodeToString(ReviewState.serializer(), ReviewScheduler.rate(oldState, null, hinted, today))))
        }
        if (sessionJson == null) dao.clearSession() else dao.saveSession(SessionRow(json = sessionJson))
    }

    /**
     * Fails if the id is unknown, if the attempt's mode is LISTEN or PASSAGE, or if
     * ReviewScheduler.canRate rejects the attempt's day against today. The attempt's grade field
     * is overwritten, while each call also adds its own RatingRow with a random id.
     */
    suspend fun rate(id: String, grade: Grade): Unit = db.withTransaction {
        val attempt = dao.attempt(id) ?: error("练习记录不存在")
        require(attempt.mode != "LISTEN" && attempt.mode != "PASSAGE") { "此模式不改变单组熟练度" }
        // localDay was written by LocalDate.toString in complete, so the ISO parse reads it back.
        val attemptDate = LocalDate.parse(attempt.localDay)
        require(ReviewScheduler.canRate(attemptDate, LocalDate.now())) { "历史练习不能再次评级，请重新练习后评价" }
        val oldState = dao.review(attempt.groupKey)?.let {
            contentJson.decodeFromString(ReviewState.serializer(), it.stateJson)
        }
        val newState = ReviewScheduler.rate(oldState, grade, attempt.hinted, LocalDate.now())
        dao.updateAttempt(attempt.copy(grade = grade.name))
        dao.insertRating(
            RatingRow(
                id = UUID.randomUUID().toString(),
                attemptId = attempt.id,
                grade = grade.name,
                ratedAt = System.currentTimeMillis(),
                localDay = LocalDate.now().toString(),
                zone = ZoneId.systemDefault().id,
            ),
        )
        dao.saveReview(ReviewRow(attempt.groupKey, contentJson.encodeToString(ReviewState.serializer(), newState)))
    }

    /**
     * All tables are read in one transaction, so attempts, reviews and ratings come from the same
     * moment. Settings come from the caller, not the database.
     */
    suspend fun export(settings: Map<String, String> = emptyMap()) = db.withTransaction {
        contentJson.encodeToString(
            LearningBackup.serializer(),
            LearningBackup(
                attempts = dao.allAttempts(),
                reviews = dao.allReviews(),
                ratings = dao.allRatings(),
                settings = settings,
                contentVersions = dao.allPackages().map { row ->
                    val manifest = contentJson.decodeFromString(OfflineAudioPackage.serializer(), row.audioJson)
                    ContentReference(manifest.packageId, manifest.editionId, manifest.chapterId, manifest.voiceId, manifest.textRevision)
                },
            ),
        )
    }

    /**
     * The length cap is checked before decoding. The first bad item throws, either from require or
     * from a parser or valueOf. A backup that passes is returned unchanged.
     */
    fun validateBackup(text: String): LearningBackup {
        require(text.length <= 5_000_000) { "备份文件过大" }
        val backup = contentJson.decodeFromString(LearningBackup.serializer(), text)
        require(backup.schemaVersion in 1..3) { "不支持的备份" }
        require(backup.attempts.size <= 100_000 && backup.reviews.size <= 20_000 && backup.ratings.size <= 100_000) {
            "不支持的备份"
        }
        // Attempt ids and review group keys must be unique within the backup.
        require(backup.attempts.map { it.id }.distinct().size == backup.attempts.size && backup.reviews.map { it.groupKey }.distinct().size == backup.reviews.size) {
            "备份包含重复记录"
        }
        backup.attempts.forEach {
            // Keys must be exactly 64 lowercase hex characters, so a key with an uppercase A
            // fails.
            require(it.id.isNotBlank() && it.groupKey.matches(Regex("[a-f0-9]{64}")))
            // These calls are made only for the exceptions they throw on bad values. Their results
            // are discarded.
            LocalDate.parse(it.localDay)
            ZoneId.of(it.zone)
            PracticeMode.valueOf(it.mode)
            it.grade?.let(Grade::valueOf)
        }
        backup.reviews.forEach {
            require(it.groupKey.matches(Regex("[a-f0-9]{64}")))
            val state = contentJson.decodeFromString(ReviewState.serializer(), it.stateJson)
            require(state.level in 0..4 && state.baseline in 0..4)
            LocalDate.parse(state.dueDate); state.ratedDate?.let(LocalDate::parse)
        }
        require(backup.ratings.map { it.id }.distinct().size == backup.ratings.size) { "评级记录重复" }
        val attemptById = backup.attempts.associateBy { it.id }
        backup.ratings.forEach {
            // Every rating must point at an attempt in the same backup.
            require(attemptById.containsKey(it.attemptId))
            Grade.valueOf(it.grade)
            LocalDate.parse(it.localDay); ZoneId.of(it.zone)
        }
        backup.contentVersions.forEach {
            require(it.packageId.isNotBlank() && it.editionId.isNotBlank() && it.chapterId.isNotBlank() && it.voiceId.isNotBlank() && (it.textRevision.isEmpty() || it.textRevision.matches(Regex("[a-f0-9]{64}")))) {
                "内容版本引用无效"
            }
        }
        // Missing keys default to speed 1.0, factor 1.5 and no fixed silence. Text such as "fast"
        // throws NumberFormatException.
        val speed = backup.settings["speed"]?.toDouble() ?: 1.0
        val ratio = backup.settings["factor"]?.toDouble() ?: 1.5
        val silence = backup.settings["fixed"]?.toInt()
        // Runs the settings through the planner so unusable values are rejected
        RecitationPlanner.silenceMs(1000L, PracticeSettings(speed, ratio, silence))
        return backup
    }

    suspend fun restore(backup: LearningBackup) {
        db.withTransaction {
            // Re-encoding lets an in-memory backup get the same checks as text. A failure throws
            // before anything is cleared, so the transaction leaves the tables as they were.
            validateBackup(contentJson.encodeToString(LearningBackup.serializer(), backup))
            // The session is cleared too, but contentVersions and settings are not written back
            // here.
            dao.clearRatings(); dao.clearAttempts(); dao.clearReviews(); dao.clearSession()
            backup.attempts.forEach { dao.insertAttempt(it) }
            backup.reviews.forEach { dao.saveReview(it) }
            backup.ratings.forEach { dao.insertRating(it) }
        }
    }

}
