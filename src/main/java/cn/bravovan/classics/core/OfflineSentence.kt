/*
 * Serializable record that pairs a sentence id with its audio and its list of clauses.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class OfflineSentence(
    val id: String,
    val audio: AudioAsset,
    val clauses: List<OfflineClause>,
)
