/*
 * Serializable key pairing a package, edition, chapter and voice.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * Since textRevision has a default, kotlinx.serialization still decodes input that lacks that key.
 */
@Serializable
data class ContentReference(
    val packageId: String,
    val editionId: String,
    val chapterId: String,
    val voiceId: String,
    val textRevision: String = ""
)
