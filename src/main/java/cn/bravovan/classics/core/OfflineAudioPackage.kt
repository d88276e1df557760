/*
 * Converts a PackageManifest into a serializable offline form that keeps ids, audio and clause
 * timings but drops sentence text, and rebuilds a practice manifest from it. The from function
 * fixes a text revision and copies group and whole-passage progress keys from manifest.groupKey.
 * toPracticeManifest hands those keys back, so progress still lines up without the text.
 */
package cn.bravovan.classics.core

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * No sentence text is stored, so textRevision, a 64-character lowercase hex string, is the only
 * link to the text the timings were made for.
 */
@Serializable
data class OfflineAudioPackage(
    val schemaVersion: Int,
    val packageId: String,
    val bookId: String,
    val bookTitle: String,
    val editionId: String,
    val editionTitle: String,
    val chapterId: String,
    val chapterTitle: String,
    val voiceId: String,
    val voiceName: String,
    val version: Int,
    val textRevision: String,
    val sentenceGapMs: Long,
    val reviewed: Boolean,
    val sentences: List<OfflineSentence>,
    val groups: List<OfflineGroup>,
    val passageProgressKey: String,
) {
    /**
     * Text is rebuilt as placeholders: a sentence with three clauses gets three middle dots, and
     * each clause gets one dot, so clause count and timings stay intact.
     */
    fun toPracticeManifest(): PackageManifest {
        // Only schema version 1 passes, and each key must be exactly 64 lowercase hex characters;
        // uppercase or shorter keys throw IllegalArgumentException.
        require(schemaVersion == 1 && textRevision.matches(Regex("[a-f0-9]{64}"))) { "离线音频版本无效" }
        require(passageProgressKey.matches(Regex("[a-f0-9]{64}"))) { "整篇复习标识无效" }
        require(groups.all { it.progressKey.matches(Regex("[a-f0-9]{64}")) }) { "小组复习标识无效" }
        return PackageManifest(
            packageId = packageId,
            bookId = bookId,
            bookTitle = bookTitle,
            editionId = editionId,
            editionTitle = editionTitle,
            chapterId = chapterId,
            chapterTitle = chapterTitle,
            voiceId = voiceId,
            voiceName = voiceName,
            version = version,
            source = "离线音频（原文在云端）",
            reviewed = reviewed,
            sentenceGapMs = sentenceGapMs,
            sentences = sentences.map { sentence ->
                Sentence(
                    id = sentence.id,
                    text = "·".repeat(sentence.clauses.size),
                    audio = sentence.audio,
                    clauses = sentence.clauses.map { Clause(it.id, "·", it.startMs, it.endMs) },
                )
            },
            groups = groups.map { PracticeGroup(it.id, it.sentenceIds, it.prompt, it.progressKey) },
            passageKeyOverride = passageProgressKey,
        ).also(PackageManifest::validate)
    }

    companion object {
        /**
         * A supplied textRevision is used as is but must still pass the hex check below.
         */
        fun from(manifest: PackageManifest, textRevision: String? = null): OfflineAudioPackage {
            manifest.validate()
            // Without a given revision, hash edition, chapter and all sentence texts into a hex SHA-256.
            val revision = textRevision
                ?: MessageDigest.getInstance("SHA-256")
                    .digest(
                        "${manifest.editionId}|${manifest.chapterId}|${
                            manifest.sentences.joinToString("|") { "${it.id}:${it.text}" }
                        }".toByteArray(),
                    )
                    .joinToString("") { "%02x".format(it) }
            // A SHA-256 digest is 32 bytes, so the computed hex is always 64 characters; only a
            // supplied revision can fail here.
            require(revision.matches(Regex("[a-f0-9]{64}"))) { "文本修订标识无效" }
            // The reserved id __passage__ gives the whole-passage key, alongside one key per group
            // id.
            return OfflineAudioPackage(
                schemaVersion = 1,
                packageId = manifest.packageId,
                bookId = manifest.bookId,
                bookTitle = manifest.bookTitle,
                editionId = manifest.editionId,
                editionTitle = manifest.editionTitle,
                chapterId = manifest.chapterId,
                chapterTitle = manifest.chapterTitle,
                voiceId = manifest.voiceId,
                voiceName = manifest.voiceName,
                version = manifest.version,
                textRevision = revision,
                sentenceGapMs = manifest.sentenceGapMs,
                reviewed = manifest.reviewed,
                sentences = manifest.sentences.map { sentence ->
                    OfflineSentence(
                        id = sentence.id,
                        audio = sentence.audio,
                        clauses = sentence.clauses.map { OfflineClause(it.id, it.startMs, it.endMs) },
                    )
                },
                groups = manifest.groups.map { OfflineGroup(it.id, it.sentenceIds, it.prompt, manifest.groupKey(it.id)) },
                passageProgressKey = manifest.groupKey("__passage__"),
            )
        }
    }
}
