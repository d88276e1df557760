/*
 * Serializable record of one voice in a package, with its size in bytes.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudVoice(
    val packageId: String,
    val voiceId: String,
    val voiceName: String,
    val sizeBytes: Long
)
