package cn.bravovan.classics.playback

import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeEvent
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The inputs needed to start a practice session.
 * [sourceEndpoint] defaults to "", [textAvailable] to true, and [sessionId] to a fresh random id.
 * [index]/[hintedGroups]/[repeat] seed a start part way through a session.
 * [effectiveMs] / [groupEffectiveMs] carry the accumulated effective time and default to 0.
 */
@Serializable
data class SessionRequest(
    val manifest: PackageManifest,
    val settings: PracticeSettings,
    val mode: PracticeMode,
    val events: List<PracticeEvent>,
    val sourceEndpoint: String = "",
    val textAvailable: Boolean = true,
    val sessionId: String = UUID.randomUUID().toString(),
    val index: Int = 0,
    val hintedGroups: Set<String> = emptySet(),
    val repeat: Int = 0,
    val effectiveMs: Long = 0L,
    val groupEffectiveMs: Long = 0L,
    // The setting change pending for this start, or null when there is none.
    val pendingChange: SettingsChange? = null,
)
