/*
 * Serializable group of sentence ids and a prompt; the progress-key override is never serialized
 * and decodes as null.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PracticeGroup(
    val id: String,
    val sentenceIds: List<String>,
    val prompt: AudioAsset,
    @Transient val progressKeyOverride: String? = null
)
