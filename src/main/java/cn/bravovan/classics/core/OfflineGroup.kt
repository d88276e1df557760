/*
 * Serializable record that ties a list of sentence ids to one prompt audio and a progress key.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class OfflineGroup(
    val id: String,
    val sentenceIds: List<String>,
    val prompt: AudioAsset,
    val progressKey: String,
)
