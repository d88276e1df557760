package cn.bravovan.classics

import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import cn.bravovan.classics.playback.RecitationService
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The device's part under Robolectric: an MP3 decoder for ExoPlayer, the system's delivery of the
 * intents the app starts its service with, and time passing for the player.
 */
class Device(private val app: ClassicsApplication) {
    private var service: ServiceController<RecitationService>? = null
    private var startId = 0

    val running: RecitationService? get() = service?.get()

    /** MP3 frames the device's decoder has decoded. */
    var decoded = 0
        private set

    init {
        // The device's MP3 decoder: each frame in, a frame's worth of 16-bit PCM out (silence).
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("device.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build(),
        )
        var frameBytes = 0
        decoded = 0
        ShadowMediaCodec.addDecoder("device.mp3.decoder", ShadowMediaCodec.CodecConfig(16_384, 16_384, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                frameBytes = (if (rate >= 32_000) 1152 else 576) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2
            }
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                if (input.hasRemaining()) output.put(ByteArray(frameBytes)).also { decoded++ }
            }
        }))
    }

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
        repeat(2) { ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { runCatching { shadowOf(it).idle() } } }
        deliver()
    }

    /**
     * Lets up to [maxMs] of device time pass in small steps until [done] holds; network work on
     * other threads gets at least 30 s of real time.
     */
    fun play(maxMs: Long = 1_800_000, done: () -> Boolean) {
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
        MediaCodecUtil.clearDecoderInfoCache()
        service?.destroy()
        service = null
    }
}
