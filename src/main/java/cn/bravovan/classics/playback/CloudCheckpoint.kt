/*
 * Captures a practice session's resumable state as a serializable record, combining fields copied
 * from a SessionRequest with the caller's playback position and elapsed times.
 */
package cn.bravovan.classics.playback

import cn.bravovan.classics.core.EventText
import cn.bravovan.classics.core.PracticeEvent
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import kotlinx.serialization.Serializable

@Serializable
data class CloudCheckpoint(
    val schemaVersion: Int = 1,
    val packageId: String,
    val sourceEndpoint: String,
    val settings: PracticeSettings,
    val mode: PracticeMode,
    val events: List<PracticeEvent>,
    val sessionId: String,
    val index: Int,
    val hintedGroups: Set<String>,
    val repeat: Int,
    val effectiveMs: Long,
    val groupEffectiveMs: Long,
    val pendingChange: PendingChangeReference? = null,
) {
    companion object {
        /**
         * Index and both durations come from the caller, while every other field is taken from the
         * request, with events passed through EventText.redact before storing.
         */
        fun from(request: SessionRequest, index: Int, effectiveMs: Long, groupEffectiveMs: Long) = CloudCheckpoint(
            packageId = request.manifest.packageId,
            sourceEndpoint = request.sourceEndpoint,
            settings = request.settings,
            mode = request.mode,
            events = EventText.redact(request.events),
            sessionId = request.sessionId,
            index = index,
            hintedGroups = request.hintedGroups,
            repeat = request.repeat,
            effectiveMs = effectiveMs,
            groupEffectiveMs = groupEffectiveMs,
            pendingChange = request.pendingChange?.let {
                // A pending change keeps only its package id and settings, so none of its other
                // request fields are saved.
                PendingChangeReference(it.manifest.packageId, it.settings)
            },
        )
    }
}
