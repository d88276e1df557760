/*
 * Serializable value describing a millisecond span of an audio asset, optionally tied to a
 * sentence id.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class AudioSlice(
    val asset: AudioAsset,
    val fromMs: Long,
    val toMs: Long,
    val bundled: Boolean = false,
    val sentenceId: String? = null,
)
