/*
 * Runs a recitation practice session as a media session service. A session request handed over
 * through the application's playback holder becomes a cursor over planned events, and each event
 * plays as its own ExoPlayer playlist of clipped audio and generated silence. Intent actions and
 * media controller commands both reach the same pause, resume, next, repeat, hint and extend
 * methods, which move the cursor and rebuild the playlist through playEvent. A player listener and
 * a half-second ticker accrue listening time, publish a PlaybackView into shared state and save
 * checkpoints. Every database write goes through one ordered queue, which also carries the final
 * stop.
 */
package cn.bravovan.classics.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import cn.bravovan.classics.ClassicsApplication
import cn.bravovan.classics.MainActivity
import cn.bravovan.classics.R
import cn.bravovan.classics.core.EventKind
import cn.bravovan.classics.core.RecitationPlanner
import cn.bravovan.classics.core.SessionCursor
import cn.bravovan.classics.data.SessionRow
import cn.bravovan.classics.data.contentJson

import kotlin.math.ceil
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class RecitationService : MediaSessionService() {
    /**
     * Holds the half-second ticker; cancelled in onDestroy after the player is released.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSession
    private lateinit var audioManager: AudioManager
    /**
     * Requested on every resume and abandoned on pause, finish and destroy; its listener pauses
     * the session on any focus loss.
     */
    private lateinit var focus: AudioFocusRequest

    // Database writes are queued here and run one after another in order, outside the service's
    // scope, so the writes queued at destroy are still saved.
    private val writes = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    /**
     * The running session, or null before START and after finish; most handlers return early when
     * it is null.
     */
    private var request: SessionRequest? = null
    /**
     * Position in the request's events; rebuilt whenever the event list is replaced.
     */
    private var cursor: SessionCursor? = null
    /**
     * Listening time for the whole session, seeded from the request and saved in every checkpoint.
     */
    private var effectiveMs = 0L
    /**
     * Listening time since the last completed or repeated group; handed to the completion write
     * and then reset to 0.
     */
    private var groupEffectiveMs = 0L
    /**
     * One entry per media source of the current playlist, in order: the wall-clock length in ms
     * and the speed it plays at. A 3000 ms clip at speed 1.5 is stored as 2000 to 1.5.
     */
    private var segments: List<Pair<Long, Float>> = emptyList()
    /**
     * True while a hint clip has replaced the event playlist; adjustSpeed leaves the speed alone
     * and refresh shows the hint text.
     */
    private var hintPlaying = false
    /**
     * Playlist item and position to return to once the hint clip ends.
     */
    private var hintReturnPosition = 0L
    private var hintReturnIndex = 0
    // Set while playEvent rebuilds the playlist so the ended state it causes is ignored.
    private var rebuilding = false
    /**
     * Playing state at the previous accrueTime call, so each interval is credited by the state it
     * was spent in.
     */
    private var wasPlaying = false
    private var lastClock = SystemClock.elapsedRealtime()
    /**
     * Shown in each refreshed view; cleared when playback resumes or a new session starts.
     */
    private var lastError: String? = null

    private val app get() = application as ClassicsApplication

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener {
                // Focus-loss codes are negative and gains positive, so any loss, including a
                // duckable one, pauses the session.
                if (it <= 0) pauseSession()
            }
            .build()
        // handleAudioFocus is false because the service requests focus itself in resumeSession;
        // unplugged headphones pause playback and a local wake lock is held while playing.
        player = ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(
                androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                    .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                false,
            )
            setHandleAudioBecomingNoisy(true)
            setWakeMode(androidx.media3.common.C.WAKE_MODE_LOCAL)
        }
        // Controllers connected to the session see this wrapper, so their play, pause, stop and
        // skip commands go through the same methods as the intent actions instead of straight to
        // ExoPlayer. Next and previous are added so they are offered even for a one-item playlist.
        val controlledPlayer = object : ForwardingPlayer(player) {
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon().add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_PREVIOUS).build()
            override fun play() = resumeSession()
            override fun pause() = pauseSession()
            override fun stop() = finish(false)
            override fun seekToNext() = nextGroup()
            override fun seekToNextMediaItem() = nextGroup()
            override fun seekToPrevious() = repeatGroup()
            override fun seekToPreviousMediaItem() = repeatGroup()
            // Checks the widened command set above rather than the wrapped player's.
            override fun isCommandAvailable(command: Int) = availableCommands.contains(command)
        }
        // Tapping the session opens MainActivity.
        session = MediaSession.Builder(this, controlledPlayer)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // Same notification id and channel as the foreground notification posted on START.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(1001)
                .setChannelId("bravovan-playback")
                .build(),
        )
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Rechecks the live state because the callback can arrive after the player has
                // already left the ended state. Ends caused while playEvent rebuilds the playlist
                // are ignored through rebuilding.
                if (state == Player.STATE_ENDED && player.playbackState == Player.STATE_ENDED && !rebuilding) {
                    // A finished hint clip restores the event playlist; playEvent already resumes
                    // playback, and the seek returns to where the silence was interrupted.
                    // Otherwise the ended event is completed on the cursor, and only when that
                    // returns true is the next event built.
                    if (hintPlaying) {
                        hintPlaying = false
                        playEvent()
                        player.seekTo(hintReturnIndex, hintReturnPosition)
                    } else if (cursor?.complete(cursor!!.index) == true) playEvent()
                }
            }

            // Each playlist item may need its own speed, e.g. an audio clip at the set speed
            // followed by a 1x gap.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                adjustSpeed()
                refresh()
            }

            // Time up to this change is credited with the old state before wasPlaying flips:
            // playing from 1000 to 1800 ms and then pausing adds 800 ms.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                accrueTime()
                wasPlaying = isPlaying
                refresh()
                checkpoint()
            }

            // Player errors pause the session but keep the request, so the view stays active and
            // paused.
            override fun onPlayerError(error: PlaybackException) =
                fail("音频无法播放，请重新下载：${error.errorCodeName}")
        })
        CoroutineScope(Dispatchers.Main.immediate).launch {
            for (write in writes) try {
                write()
            } catch (exception: Exception) {
                app.playback.state.value = app.playback.state.value.copy(error = "保存进度失败：${exception.message}")
            }
        }
        // Every 500 ms accrues time and republishes the view so the remaining time counts down;
        // every 10th tick, about 5 s, also saves a checkpoint.
        scope.launch {
            var tick = 0
            while (isActive) {
                delay(500)
                accrueTime()
                refresh()
                if (++tick % 10 == 0) checkpoint()
            }
        }
    }

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every action runs inside the catch below, so any exception, including one from validate
        // or playEvent, becomes a paused error state.
        super.onStartCommand(intent, flags, startId)
        try {
            when (intent?.action) {
                "START" -> {
                    // The foreground notification is posted before the pending request is read;
                    // with no request it is removed again and the service stops.
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.createNotificationChannel(
                        NotificationChannel("bravovan-playback", "听背播放", NotificationManager.IMPORTANCE_LOW),
                    )
                    startForeground(
                        1001,
                        NotificationCompat.Builder(this, "bravovan-playback")
                            .setSmallIcon(R.drawable.ic_book)
                            .setContentTitle("听背经典")
                            .setContentText("正在准备练习")
                            .setOngoing(true)
                            .build(),
                    )
                    val new = app.playback.pending ?: run {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    // Taken from the holder so a later START does not replay it.
                    app.playback.pending = null
                    lastError = null
                    // Validated before any field is replaced, so an invalid manifest leaves the
                    // previous request and cursor in place.
                    new.manifest.validate()
                    request = new
                    effectiveMs = new.effectiveMs
                    groupEffectiveMs = new.groupEffectiveMs
                    cursor = SessionCursor(new.events, new.index)
                    playEvent()
                }
                "PAUSE" -> pauseSession()
                "RESUME" -> resumeSession()
                "NEXT" -> nextGroup()
                "REPEAT" -> repeatGroup()
                "REVEAL" -> markHinted()
                "HINT" -> playHint()
                "EXTEND" -> extendSilence()
                "SETTINGS" -> {
                    // The change is only stored on the request; playEvent applies it at the next
                    // group boundary. Without a running request the change is still cleared and
                    // dropped.
                    app.playback.settingsChange?.let {
                        request = request?.copy(pendingChange = it)
                        app.playback.settingsChange = null
                        checkpoint()
                    }
                }
                "STOP" -> finish(false)
            }
        } catch (exception: Exception) {
            fail(exception.message ?: "无法开始播放")
        }
        // Not sticky: the system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    /**
     * Builds and starts the playlist for the event at the cursor. It first records any group ends
     * at the cursor, then may stop for a revoked package or the end of the events, or swap in a
     * pending settings change and recurse; otherwise it builds sources, speeds and segment lengths
     * for one event and starts playing. Any exception becomes fail.
     */
    private fun playEvent() {
        val current = request ?: return
        val cursor = cursor ?: return
        rebuilding = true
        try {
            player.stop()
            player.clearMediaItems()
            var completedOnce = false
            // Record every group that ends at the cursor before building the next playlist.
            while (cursor.index < current.events.size && current.events[cursor.index].kind == EventKind.GROUP_END) {
                val completed = current.events[cursor.index]
                // The repeat count gives each pass over a group its own key, e.g. ending in :0 and
                // then :1 after one repeat.
                val key = "${current.sessionId}:${completed.groupId}:${cursor.index}:${current.repeat}"
                cursor.complete(cursor.index)
                // Time up to here belongs to the group being completed, before its counter is
                // reset.
                accrueTime()
                val groupMs = groupEffectiveMs
                groupEffectiveMs = 0
                // The checkpoint saved with the completion already points past the group, with no
                // group time; none is made when the events are finished.
                val nextCheckpoint = if (cursor.index < current.events.size) {
                    contentJson.encodeToString(CloudCheckpoint.serializer(), CloudCheckpoint.from(current, cursor.index, effectiveMs, 0L))
                } else null
                writes.trySend {
                    app.learning.complete(
                        current.manifest,
                        completed.groupId,
                        key,
                        completed.practiceMode,
                        completed.groupId in current.hintedGroups,
                        nextCheckpoint,
                        groupMs,
                    )
                }
                completedOnce = true
            }
            // A revoked package stops at the first group boundary; the error is set after finish
            // so it lands on the ended state.
            if (completedOnce && app.revokedPackages.value.contains(current.manifest.packageId)) {
                finish(false)
                app.playback.state.value = app.playback.state.value.copy(
                    error = "此版本已撤回，当前组已完成，请选择其他内容",
                )
                return
            }
            // Reaching the end of the events finishes the session as completed.
            if (cursor.index >= current.events.size) {
                finish(true)
                return
            }
            // A settings change waits until a group has just been completed, so it never switches
            // in the middle of a group.
            current.pendingChange?.let { setting ->
                if (completedOnce) {
                    // Each remaining group, found by its GROUP_END event, must have the same key
                    // in the old and new manifest; otherwise the change is rejected and fail shows
                    // the message.
                    val remaining = current.events.drop(cursor.index)
                        .filter { it.kind == EventKind.GROUP_END }
                        .map { it.groupId to it.practiceMode }
                    if (remaining.any { (id, _) ->
                            current.manifest.groupKey(id) != setting.manifest.groupKey(id)
                        }
                    ) throw IllegalArgumentException("该音色使用不同文本或分组，不能在当前练习中切换")
                    // Remaining groups are replanned with the new manifest and settings and
                    // appended after the events already reached; the cursor keeps its index and
                    // the recursive call plays the first replanned event.
                    val replaced = remaining.flatMap { (id, mode) ->
                        RecitationPlanner.group(setting.manifest, id, setting.settings, mode)
                    }
                    val next = current.copy(
                        manifest = setting.manifest,
                        settings = setting.settings,
                        events = current.events.take(cursor.index) + replaced,
                        pendingChange = null,
                    )
                    request = next
                    this.cursor = SessionCursor(next.events, cursor.index)
                    playEvent()
                    return
                }
            }
            val event = current.events[cursor.index]
            val sources = mutableListOf<MediaSource>()
            val newSegments = mutableListOf<Pair<Long, Float>>()
            val metadata = MediaMetadata.Builder()
                .setTitle(if (event.kind == EventKind.SILENCE) "默背中" else "听背经典")
                .setArtist("${current.manifest.bookTitle} · ${current.manifest.chapterTitle}")
                .build()
            // Silence and gap events are one generated silence of the event's length, played at
            // 1x.
            val silence = event.kind == EventKind.SILENCE || event.kind == EventKind.GAP
            if (silence) {
                val duration = event.durationMs
                // SilenceMediaSource takes microseconds: 3000 ms becomes 3_000_000.
                sources.add(SilenceMediaSource(duration * 1_000))
                newSegments.add(duration to 1f)
            } else {
                event.slices.forEachIndexed { index, slice ->
                    if (index > 0 && event.gapMs > 0) {
                        sources.add(SilenceMediaSource(event.gapMs * 1_000))
                        newSegments.add(event.gapMs to 1f)
                    }
                    val uri = if (slice.bundled) {
                        // Only this one bundled asset is allowed; any other bundled path throws
                        // and the event fails.
                        require(slice.asset.path == "common/recall.mp3")
                        Uri.parse("asset:///common/recall.mp3")
                    } else {
                        val file = app.content.audioFile(current.manifest.packageId, slice.asset)
                        // A missing or unverified download falls back to streaming, which needs
                        // available text and a non-blank endpoint.
                        if (!app.content.verify(file, slice.asset)) {
                            if (!current.textAvailable || current.sourceEndpoint.isBlank()) {
                                throw IllegalArgumentException("离线音频缺失或损坏，请联网后重新下载")
                            }
                            Uri.parse(app.content.streamUrl(current.sourceEndpoint, current.manifest.packageId, slice.asset).toString())
                        } else Uri.fromFile(file)
                    }
                    val item = MediaItem.Builder()
                        .setUri(uri)
                        .setMediaMetadata(metadata)
                        .setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(slice.fromMs)
                                .setEndPositionMs(slice.toMs)
                                .build(),
                        ).build()
                    sources.add(DefaultMediaSourceFactory(this).createMediaSource(item))
                    // Only AUDIO events play at the chosen speed; other kinds and the gaps play at
                    // 1x.
                    val speed = if (event.kind == EventKind.AUDIO) current.settings.speed.toFloat() else 1f
                    // Clipped length divided by speed, rounded up: a 1000 to 4000 ms slice at
                    // speed 1.5 lasts 2000 ms of wall time.
                    newSegments.add(ceil((slice.toMs - slice.fromMs).toDouble() / speed).toLong() to speed)
                }
            }
            segments = newSegments
            // After prepare, adjustSpeed sets the first item's speed and resumeSession starts
            // playback, so a rebuilt event always starts playing; extendSilence pauses again
            // afterwards when needed.
            player.setMediaSources(sources)
            player.prepare()
            adjustSpeed()
            resumeSession()
            checkpoint()
            refresh()
        } catch (exception: Exception) {
            fail(exception.message ?: "播放失败")
        } finally {
            rebuilding = false
        }
    }

    /**
     * Uses the speed stored for the current playlist item, 1x when unknown; a hint clip keeps its
     * own speed.
     */
    private fun adjustSpeed() {
        if (!hintPlaying) {
            player.setPlaybackSpeed(segments.getOrNull(player.currentMediaItemIndex)?.second ?: 1f)
        }
    }

    /**
     * Focus is given up only after the pause and checkpoint.
     */
    fun pauseSession() {
        player.pause()
        cursor?.pause()
        checkpoint()
        refresh()
        audioManager.abandonAudioFocusRequest(focus)
    }

    /**
     * Without focus nothing starts and the error is shown instead.
     */
    fun resumeSession() {
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail("当前无法取得音频播放权限，请稍后继续")
            return
        }
        lastError = null
        cursor?.resume()
        player.play()
        refresh()
    }

    /**
     * Any hint in progress is dropped, and playEvent builds whatever the cursor points to after
     * nextGroup.
     */
    fun nextGroup() {
        hintPlaying = false
        cursor?.nextGroup()
        playEvent()
    }

    /**
     * Restarts the group at the cursor from its first event. Time so far counts for the session,
     * but the group counter is reset, the group is no longer marked hinted, and repeat grows so
     * the next completion key differs from the last pass.
     */
    fun repeatGroup() {
        val current = request ?: return
        val cursor = cursor ?: return
        val groupId = current.events.getOrNull(cursor.index)?.groupId ?: return
        accrueTime()
        groupEffectiveMs = 0
        request = current.copy(hintedGroups = current.hintedGroups - groupId, repeat = current.repeat + 1)
        // The group id came from the event at the cursor, so indexOfFirst finds at least that
        // event.
        cursor.seek(current.events.indexOfFirst { it.groupId == groupId })
        hintPlaying = false
        playEvent()
    }

    /**
     * Acts only during a SILENCE event; the hinted set is passed as a flag when the group is later
     * completed.
     */
    private fun markHinted() {
        val current = request ?: return
        val event = current.events.getOrNull(cursor?.index ?: return) ?: return
        if (event.kind == EventKind.SILENCE) {
            request = current.copy(hintedGroups = current.hintedGroups + event.groupId)
            checkpoint()
        }
    }

    /**
     * Plays the first clause of the group's first sentence in place of the silence playlist, at
     * the session speed. Missing audio throws out to the catch in onStartCommand.
     */
    private fun playHint() {
        val current = request ?: return
        val cursor = cursor ?: return
        val event = current.events.getOrNull(cursor.index) ?: return
        if (event.kind != EventKind.SILENCE || hintPlaying) return
        markHinted()
        // Saved before the playlist is replaced so the ended listener can seek back.
        hintReturnPosition = player.currentPosition
        hintReturnIndex = player.currentMediaItemIndex
        // The passage pseudo-group uses the manifest's first group.
        val group = if (event.groupId == "__passage__") {
            current.manifest.groups.first()
        } else {
            current.manifest.groups.first { it.id == event.groupId }
        }
        val sentence = current.manifest.sentences.first { it.id == group.sentenceIds.first() }
        val clause = sentence.clauses.first()
        val file = app.content.audioFile(current.manifest.packageId, sentence.audio)
        val uri = if (app.content.verify(file, sentence.audio)) {
            Uri.fromFile(file)
        } else {
            if (!current.textAvailable || current.sourceEndpoint.isBlank()) {
                throw IllegalArgumentException("离线提示音频缺失，请重新下载")
            }
            Uri.parse(app.content.streamUrl(current.sourceEndpoint, current.manifest.packageId, sentence.audio).toString())
        }
        // Set only once the clip can play, so a missing clip leaves the silence as it was.
        hintPlaying = true
        val item = MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clause.startMs)
                    .setEndPositionMs(clause.endMs)
                    .build(),
            )
            .build()
        // segments are left unchanged; adjustSpeed skips while hintPlaying, so the clip keeps the
        // session speed.
        player.setMediaItem(item)
        player.setPlaybackSpeed(current.settings.speed.toFloat())
        player.prepare()
        resumeSession()
    }

    /**
     * Adds 5000 ms to the current silence, e.g. 8000 becomes 13000, without losing the place in
     * it.
     */
    private fun extendSilence() {
        val current = request ?: return
        val cursor = cursor ?: return
        val event = current.events.getOrNull(cursor.index) ?: return
        if (event.kind != EventKind.SILENCE || hintPlaying) return
        val position = player.currentPosition
        // Read before playEvent, which always starts playback.
        val wasPlaying = player.playWhenReady
        val events = current.events.toMutableList()
        events[cursor.index] = event.copy(durationMs = event.durationMs + 5_000)
        request = current.copy(events = events)
        this.cursor = SessionCursor(events, cursor.index)
        playEvent()
        // Seeks the rebuilt playlist back to where the silence was, then pauses again if it had
        // been paused.
        player.seekTo(position)
        if (!wasPlaying) pauseSession()
    }

    /**
     * Adds the wall time since the last call to both counters only if playback was running then
     * and a request exists; lastClock always moves on, so paused time is never credited later.
     */
    private fun accrueTime() {
        val now = SystemClock.elapsedRealtime()
        if (wasPlaying && request != null) {
            effectiveMs += now - lastClock
            groupEffectiveMs += now - lastClock
        }
        lastClock = now
    }

    /**
     * Null without a session; otherwise the serialized checkpoint for the cursor index and both
     * time counters.
     */
    private fun snapshot(): String? {
        val current = request ?: return null
        val position = cursor ?: return null
        return contentJson.encodeToString(
            CloudCheckpoint.serializer(),
            CloudCheckpoint.from(current, position.index, effectiveMs, groupEffectiveMs),
        )
    }

    /**
     * Serialized now and written later on the queue, so it records the state at the time of the
     * call.
     */
    private fun checkpoint() {
        val json = snapshot() ?: return
        writes.trySend {
            app.database.dao().saveSession(SessionRow(json = json))
        }
    }

    private fun refresh() {
        val current = request ?: return
        val currentCursor = cursor ?: return
        val event = current.events.getOrNull(currentCursor.index) ?: return
        // Never negative, so take and getOrNull get a usable index.
        val index = player.currentMediaItemIndex.coerceAtLeast(0)
        // Played time in the event: finished segments plus the current position scaled by its speed.
        val elapsed = segments.take(index).sumOf { it.first } +
            (player.currentPosition.toFloat() / (segments.getOrNull(index)?.second ?: 1f)).toLong()
        // The hint phase takes precedence over the event kind.
        val phase = when {
            hintPlaying -> "正在提示"
            event.kind == EventKind.SILENCE ->
                if (event.independentRecall) "独立默背" else "请在心中默背"
            event.kind == EventKind.PROMPT -> "准备回忆"
            else -> "听原文"
        }
        val text = if (hintPlaying) {
            val group = if (event.groupId == "__passage__") {
                current.manifest.groups.first()
            } else {
                current.manifest.groups.first { it.id == event.groupId }
            }
            current.manifest.sentences.first { it.id == group.sentenceIds.first() }.clauses.first().text
        } else event.text
        // With segments 2000 ms at 1.5 and 500 ms at 1x, item 1 at 200 ms gives 2200 ms elapsed,
        // so a 2500 ms event shows 300 ms remaining, never below 0. hasNextGroup is true when any
        // later event belongs to another group.
        app.playback.state.value = PlaybackView(
            active = true,
            paused = !player.playWhenReady,
            title = "${current.manifest.bookTitle} · ${current.manifest.chapterTitle}",
            stage = phase,
            text = text,
            remainingMs = max(0L, event.durationMs - elapsed),
            groupId = event.groupId,
            packageId = current.manifest.packageId,
            index = currentCursor.index,
            total = current.events.size,
            error = lastError,
            mode = current.mode,
            effectiveMs = effectiveMs,
            hasNextGroup = current.events
                .drop(currentCursor.index + 1)
                .any { it.groupId != event.groupId },
            textAvailable = current.textAvailable,
        )
    }

    /**
     * Keeps request and cursor, so the session stays active and paused with the message; the state
     * is copied so other fields stay as last shown.
     */
    private fun fail(message: String) {
        lastError = message
        player.pause()
        cursor?.pause()
        checkpoint()
        app.playback.state.value = app.playback.state.value.copy(
            active = request != null,
            paused = true,
            error = message,
        )
    }

    /**
     * Clears the session at once, but the saved-session clear and the service stop are queued
     * behind earlier writes, so a group completion queued just before still runs first.
     */
    fun finish(completed: Boolean) {
        accrueTime()
        request = null
        cursor = null
        player.stop()
        player.clearMediaItems()
        audioManager.abandonAudioFocusRequest(focus)
        writes.trySend {
            app.database.dao().clearSession()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        app.playback.state.value = app.playback.state.value.copy(
            active = false,
            paused = true,
            finished = completed,
            stage = if (completed) "本次练习完成" else "已结束",
            effectiveMs = effectiveMs,
        )
    }

    /**
     * A final checkpoint is queued before the queue closes; after finish there is no request, so
     * nothing is queued.
     */
    override fun onDestroy() {
        checkpoint()
        // The writer ends once the queue is drained.
        writes.close()
        audioManager.abandonAudioFocusRequest(focus)
        session.release()
        player.release()
        scope.cancel()
        super.onDestroy()
    }
}
