package cn.bravovan.classics

import android.content.Intent
import android.os.Looper
import cn.bravovan.classics.playback.RecitationService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The device's part under Robolectric: delivers the intents the app starts its service with, as
 * the system would, and lets time pass for the player.
 */
class Device(private val app: ClassicsApplication) {
    private var service: ServiceController<RecitationService>? = null
    private var startId = 0

    val running: RecitationService? get() = service?.get()

    fun deliver() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) shutDown()
            val current = service ?: Robolectric.buildService(RecitationService::class.java, intent).create().also { service = it }
            current.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Lets [ms] of device time pass. */
    fun pass(ms: Long) = repeat((ms / 10).toInt()) { step() }

    private fun step() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { runCatching { shadowOf(it).idle() } }
        deliver()
    }

    /**
     * Lets up to [maxMs] of device time pass in small steps until [done] holds; network work on
     * other threads gets at least 30 s of real time.
     */
    fun play(maxMs: Long = 600_000, done: () -> Boolean) {
        var elapsed = 0L
        val realDeadline = System.currentTimeMillis() + 30_000
        deliver()
        while (!done()) {
            check(elapsed < maxMs || System.currentTimeMillis() < realDeadline) { "still playing after $maxMs ms: ${app.playback.state.value} ${debug()}" }
            step()
            elapsed += 10
        }
    }

    fun debug(): String {
        val p = RecitationService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(running) as androidx.media3.exoplayer.ExoPlayer
        return "state=${p.playbackState} pwr=${p.playWhenReady} playing=${p.isPlaying} pos=${p.currentPosition} dur=${p.duration} items=${p.mediaItemCount} idx=${p.currentMediaItemIndex} supp=${p.playbackSuppressionReason} err=${p.playerError}"
    }

    fun shutDown() {
        service?.destroy()
        service = null
    }
}
