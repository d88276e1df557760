/*
 * Holds one chapter's practice package for a voice: its metadata, sentences split into timed
 * clauses, practice groups, and their audio assets. validate checks identifiers, sizes, clause
 * text and timing, group order and audio metadata, and throws IllegalArgumentException through
 * require at the first failed rule. assets lists each audio file once per path. groupKey derives a
 * progress key for a group or for the whole passage. passageKeyOverride is marked @Transient, so
 * serialization skips it and it keeps its default.
 */
package cn.bravovan.classics.core

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PackageManifest(
    val schemaVersion: Int = 1,
    val packageId: String,
    val bookId: String,
    val bookTitle: String,
    val editionId: String,
    val editionTitle: String,
    val chapterId: String,
    val chapterTitle: String,
    val voiceId: String,
    val voiceName: String,
    val version: Int = 1,
    val source: String,
    val reviewed: Boolean = false,
    val sentenceGapMs: Long = 350,
    val sentences: List<Sentence>,
    val groups: List<PracticeGroup>,
    @Transient
    val passageKeyOverride: String? = null
) {
    fun validate() {
        require(schemaVersion == 1) { "不支持的内容包版本" }
        listOf(packageId, bookId, editionId, chapterId, voiceId).forEach {
            // Each identifier must start with a letter or digit and be at most 120 characters
            // long.
            require(it.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}"))) { "内容标识格式无效" }
        }
        require(bookTitle.isNotBlank() && chapterTitle.isNotBlank() && voiceName.isNotBlank()) { "内容标题不能为空" }
        require(sentences.size in 1..2000 && groups.isNotEmpty() && groups.size <= 2000) { "篇章结构为空或过大" }
        require(sentenceGapMs in 0..1000 && version > 0) { "版本或连接间隔无效" }
        require(sentences.map { it.id }.distinct().size == sentences.size) { "整句 ID 重复" }
        require(groups.map { it.id }.distinct().size == groups.size) { "练习组 ID 重复" }
        // Clause IDs must be unique across the whole package, not just within one sentence.
        require(sentences.flatMap { it.clauses }.map { it.id }.let { it.distinct().size == it.size }) { "短句 ID 重复" }
        sentences.forEach { sentence ->
            require(sentence.id.isNotBlank() && sentence.text.isNotBlank() && sentence.text.length <= 1000 && sentence.clauses.isNotEmpty()) { "整句结构无效" }
            // Clause texts joined with no separator must equal the sentence exactly, for example
            // "学而" + "时习之" gives "学而时习之".
            require(sentence.clauses.joinToString("") { it.text } == sentence.text) { "短句未完整还原原文" }
            // Because previous starts at 0, a clause may start exactly where the last one ended
            // but may not overlap it.
            var previous = 0L
            sentence.clauses.forEach { clause ->
                require(clause.id.isNotBlank() && clause.text.isNotBlank() && clause.startMs >= previous && clause.endMs > clause.startMs && clause.endMs <= sentence.audio.durationMs) { "短句音频边界无效" }
                previous = clause.endMs
            }
        }
        // Group sentence IDs, flattened in order, must equal the sentence list, so each sentence
        // is in exactly one group and groups follow the text order.
        require(groups.flatMap { it.sentenceIds } == sentences.map { it.id }) { "练习组须按原文顺序覆盖所有整句一次" }
        // "__passage__" is reserved because groupKey uses it for the whole-passage pseudo-group.
        require(groups.all { it.sentenceIds.size in 1..3 && it.id != "__passage__" }) { "每组包含一至三个整句，且标识不能使用保留名称" }
        val assets = sentences.map { it.audio } + groups.map { it.prompt }
        assets.forEach { asset ->
            require(asset.path.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]*\\.mp3"))) { "音频路径必须为安全的 MP3 文件名" }
            require(asset.sha256.matches(Regex("[a-f0-9]{64}")) && asset.sizeBytes in 1..100_000_000 && asset.durationMs in 1..600_000) { "音频元信息无效" }
        }
        // Assets that share a path must be equal in every field.
        assets.groupBy { it.path }.values.forEach { values ->
            require(values.distinct().size == 1) { "同名音频信息冲突" }
        }
    }

    /**
     * Keeps the first asset for each path; after validate, assets that share a path are equal, so
     * which one is kept does not matter.
     */
    fun assets(): List<AudioAsset> = (sentences.map { it.audio } + groups.map { it.prompt }).distinctBy { it.path }

    // Progress key: an override if present, otherwise a SHA-256 hex digest of the group's clause layout.
    fun groupKey(groupId: String): String {
        // The passage pseudo-group covers every sentence and uses the first group's prompt; first
        // throws if there are no groups or the ID is unknown.
        val group = if (groupId == "__passage__") PracticeGroup("__passage__", sentences.map { it.id }, groups.first().prompt) else groups.first { it.id == groupId }
        passageKeyOverride?.takeIf { groupId == "__passage__" }?.let { return it }
        group.progressKeyOverride?.let { return it }
        // For sentences with clauses "a","b" and "c", this gives "a/b|c", so changing a clause
        // split changes the key.
        val text = group.sentenceIds.joinToString("|") { id -> sentences.first { it.id == id }.clauses.joinToString("/") { c -> c.text } }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return MessageDigest.getInstance("SHA-256").digest("$editionId|$chapterId|$groupId|$text".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
