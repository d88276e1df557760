/*
 * Holds one chapter of a book edition as serializable data: its ids, titles, a revision string and
 * its sentences.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

@Serializable
data class PublishedText(
    val bookId: String,
    val editionId: String,
    val chapterId: String,
    val bookTitle: String,
    val editionTitle: String,
    val chapterTitle: String,
    val textRevision: String,
    val sentences: List<PublishedSentence>,
)
