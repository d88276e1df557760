/*
 * Serializable pair of a package id and its practice settings.
 */
package cn.bravovan.classics.playback

import cn.bravovan.classics.core.PracticeSettings
import kotlinx.serialization.Serializable

@Serializable
data class PendingChangeReference(
    val packageId: String,
    val settings: PracticeSettings,
)
