/*
 * Starts RecitationService in the foreground with a bare START action, leaving the request in
 * pending; other command actions are sent only while state is active.
 */
package cn.bravovan.classics.playback

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow

class PlaybackHub {
    /**
     * Starts as the default view, which is inactive, so command sends nothing.
     */
    val state = MutableStateFlow(PlaybackView())
    var pending: SessionRequest? = null
    var settingsChange: SettingsChange? = null

    fun start(context: Context, request: SessionRequest) {
        pending = request
        ContextCompat.startForegroundService(context, Intent(context, RecitationService::class.java).setAction("START"))
    }

    fun command(context: Context, command: String) {
        if (state.value.active) context.startService(Intent(context, RecitationService::class.java).setAction(command))
    }
}
