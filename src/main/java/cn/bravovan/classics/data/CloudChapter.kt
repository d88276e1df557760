/*
 * Holds one chapter's identifiers, titles, text revision, excerpt and voice list as a
 * kotlinx-serializable record.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * Only excerpt and voices have defaults, so decoding fails if any other field is missing.
 */
@Serializable
data class CloudChapter(
    val bookId: String,
    val editionId: String,
    val chapterId: String,
    val bookTitle: String,
    val editionTitle: String,
    val chapterTitle: String,
    val textRevision: String,
    val excerpt: String = "",
    val voices: List<CloudVoice> = emptyList()
)
