/*
 * Serializable sentence pairing its text with one audio asset and its clauses.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
public data class Sentence(
    val id: String,
    val text: String,
    val audio: AudioAsset,
    val clauses: List<Clause>,
)
