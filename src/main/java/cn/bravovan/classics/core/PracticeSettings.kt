/*
 * Serializable speed, factor and optional fixed-seconds settings; fields missing on decode take
 * their defaults.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class PracticeSettings(
    val speed: Double = 1.0,
    val factor: Double = 1.5,
    val fixedSeconds: Int? = null
)
