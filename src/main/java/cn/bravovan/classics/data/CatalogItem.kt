package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * 目录的一行。
 *
 * - [snippet]：可缺省，默认为空串。
 */
@Serializable
data class CatalogItem(
    val packageId: String,
    val bookTitle: String,
    val chapterTitle: String,
    val voiceName: String,
    val editionTitle: String,
    val sizeBytes: Long,
    val reviewed: Boolean,
    val snippet: String = "",
)
