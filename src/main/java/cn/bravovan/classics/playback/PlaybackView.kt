/*
 * Immutable snapshot of playback held in PlaybackHub's state flow; its defaults describe an idle,
 * paused session with empty text, zero timings and counts, no error, and learn mode.
 */
package cn.bravovan.classics.playback

import cn.bravovan.classics.core.PracticeMode

data class PlaybackView(
    val active: Boolean = false,
    val paused: Boolean = true,
    val title: String = "",
    val stage: String = "",
    val text: String = "",
    val remainingMs: Long = 0,
    val groupId: String = "",
    val packageId: String = "",
    val index: Int = 0,
    val total: Int = 0,
    val error: String? = null,
    val finished: Boolean = false,
    val mode: PracticeMode = PracticeMode.LEARN,
    val effectiveMs: Long = 0,
    val hasNextGroup: Boolean = false,
    val textAvailable: Boolean = true,
)
