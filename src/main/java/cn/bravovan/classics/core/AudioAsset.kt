package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

/**
 * Serializable audio record: path, SHA-256 hash, byte size, duration in milliseconds.
 */
@Serializable
data class AudioAsset(val path: String, val sha256: String, val sizeBytes: Long, val durationMs: Long)
