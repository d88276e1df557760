/*
 * Plays whole practice sessions through the view model and the recitation service, with Device
 * supplying an MP3 decoder, delivering the service's start intents and advancing time. Before each
 * test the qinglang voice of chapter jing1 is downloaded through the model, and its installed
 * manifest is kept for every start. begin starts a mode and, when no refusal message comes back,
 * steps the device until the session is active. The tests then send commands from the screen or
 * through the media session and step time until the playback view reaches a stage. Finally they
 * read back attempts, reviews and the saved checkpoint from the database. After each test the
 * model's scope is cancelled, the service destroyed and the package's withdrawal undone, so no
 * playback carries into the next test.
 */
package cn.bravovan.classics

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import cn.bravovan.classics.core.Grade
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeGroup
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import cn.bravovan.classics.data.AttemptRow
import cn.bravovan.classics.data.contentJson
import cn.bravovan.classics.playback.CloudCheckpoint
import cn.bravovan.classics.playback.PlaybackView
import cn.bravovan.classics.playback.RecitationService
import cn.bravovan.classics.ui.ClassicsViewModel
import java.time.LocalDate
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    private val qinglang = "daxue-jing1-qinglang"
    /**
     * Double speed, a factor of 0.5 and 3 fixed seconds keep sessions short in device time.
     */
    private val quick = PracticeSettings(speed = 2.0, factor = 0.5, fixedSeconds = 3)
    private lateinit var model: ClassicsViewModel
    private lateinit var device: Device
    private lateinit var manifest: PackageManifest
    /**
     * A getter, so every wait reads the latest playback view.
     */
    private val view get() = model.playback.value

    @Before fun start() {
        Stub.connect()
        device = Device(Stub.app)
        model = newModel()
        val chapter = model.catalog.value.first { it.chapterId == "jing1" }
        // Every test practises from this installed package.
        model.act { download(chapter.voices.first { it.packageId == qinglang }, chapter.textRevision) }
        awaitUntil { model.packages.value.isNotEmpty() }
        manifest = model.packages.value.single()
    }

    @After fun stop() {
        // Work of this test's model must not run on in the next test.
        model.viewModelScope.cancel()
        // Destroys the service and clears ExoPlayer's decoder cache so the next test's Device
        // registers its decoder again.
        device.shutDown()
        Stub.withdraw(qinglang, false)
    }

    /**
     * Also used in the resume test to build the model of a restarted app.
     */
    private fun newModel() = ClassicsViewModel(Stub.app).also { model ->
        model.observe()
        awaitUntil { model.catalogLoaded.value }
    }

    private fun begin(mode: PracticeMode, minutes: Int = 0, repeatAll: Boolean = false, online: Boolean = false, settings: PracticeSettings = quick): String? {
        // Offline starts pass an empty endpoint; online ones pass the library's.
        val message = model.act { start(manifest, settings, mode, minutes, repeatAll, online, if (online) Stub.endpoint else "") }
        // A null message means the start was accepted, and only then is there a session to wait
        // for.
        if (message == null) device.play { view.active }
        return message
    }

    /**
     * active turns false both on finishing and on stopping; finished tells the two apart.
     */
    private fun playToEnd() = device.play { !view.active }

    /**
     * Decodes the saved session row's JSON; call it only once a session has been saved.
     */
    private fun checkpoint() = runBlocking { contentJson.decodeFromString(CloudCheckpoint.serializer(), Stub.app.database.dao().session()!!.json) }

    /**
     * Attempts store their mode by its enum name.
     */
    private fun attempts(mode: PracticeMode) = model.attempts.value.filter { it.mode == mode.name }

    @Test fun everyModePlansPlaysAndRecordsItsGroups() {
        assertNull(begin(PracticeMode.LISTEN))
        // Offline listening has no text.
        assertFalse(view.textAvailable)
        playToEnd()
        assertTrue(view.finished)
        assertTrue("the installed MP3 clips were decoded", device.decoded > 0)
        // Listening records one attempt per group, two for this package, and schedules no review.
        awaitUntil { attempts(PracticeMode.LISTEN).size == 2 }
        assertTrue("listening schedules no review", model.reviews.value.isEmpty())

        // Online, passage mode has the text.
        assertNull(begin(PracticeMode.PASSAGE, online = true))
        assertTrue(view.textAvailable)
        // Waits for the stage in which the view shows the whole passage.
        device.play { view.stage == "独立默背" }
        assertTrue(view.text.startsWith("大学之道，在明明德") && view.text.endsWith("则近道矣。"))
        playToEnd()
        // Passage mode records a single attempt under the __passage__ group id.
        awaitUntil { attempts(PracticeMode.PASSAGE).map { it.groupId } == listOf("__passage__") }
        assertTrue(model.reviews.value.isEmpty())

        // Learning both groups records two attempts and schedules a review for each; after that,
        // nothing is left to resume.
        assertNull(begin(PracticeMode.LEARN, minutes = 0))
        playToEnd()
        awaitUntil { attempts(PracticeMode.LEARN).size == 2 && model.reviews.value.size == 2 }
        awaitUntil { !model.canResume.value }

        // Right after learning nothing is new or due, so REVIEW and MIXED refuse unless repeatAll
        // is set.
        assertEquals("当前没有新组或到期复习，可勾选“重复已练内容”再次练习", begin(PracticeMode.REVIEW))
        assertEquals("当前没有新组或到期复习，可勾选“重复已练内容”再次练习", begin(PracticeMode.MIXED))
        // With repeatAll, the one-minute limit is below the first group's estimate of 2.0 minutes,
        // so MIXED refuses.
        assertEquals("第一组预计需要 2.0 分钟，请选择持续练习或完成一组", begin(PracticeMode.MIXED, minutes = 1, repeatAll = true))
        // REVIEW with the same limit and repeatAll starts, at group g1.
        assertNull(begin(PracticeMode.REVIEW, minutes = 1, repeatAll = true, online = true))
        assertEquals("g1", view.groupId)
        // A second start while one runs is refused and leaves the running session going.
        assertEquals("请先结束当前练习，再开始新的练习", begin(PracticeMode.LISTEN))
        playToEnd()
        awaitUntil { attempts(PracticeMode.REVIEW).size == 2 }

        // MIXED records each group under the mode it was planned in: nothing is due, so both are learned.
        assertNull(begin(PracticeMode.MIXED, repeatAll = true))
        playToEnd()
        // The two MIXED groups add two LEARN attempts to the earlier two.
        awaitUntil { attempts(PracticeMode.LEARN).size == 4 }
    }

    @Test fun refusalsAtStartAndWhilePlaying() {
        // With one installed clip deleted, an offline start is refused.
        val audio = Stub.app.content.audioFile(qinglang, manifest.sentences[2].audio)
        val kept = audio.readBytes()
        audio.delete()
        assertEquals("请先下载该语音", begin(PracticeMode.LEARN))
        // Online, a missing file is streamed from the library instead.
        assertNull(begin(PracticeMode.LISTEN, online = true))
        playToEnd()
        assertTrue(view.finished)
        // Writing the clip back makes the package whole again for the rest of the test.
        audio.writeBytes(kept)

        val focus = shadowOf(Stub.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // The next focus request fails, so the session starts but stays paused with an error.
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        model.act { start(manifest, quick, PracticeMode.LISTEN, 0) }
        device.play { view.error != null }
        assertEquals("当前无法取得音频播放权限，请稍后继续", view.error)
        assertTrue(view.active && view.paused)
        // Once focus is granted, RESUME lets playback carry on.
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        model.command("RESUME")
        device.play { !view.paused }
        model.command("STOP")
        device.play { !view.active }
    }

    @Test fun controlsFromTheScreenAndTheMediaSession() {
        begin(PracticeMode.LEARN)
        model.command("PAUSE")
        device.play { view.paused }
        val left = view.remainingMs
        // Two seconds pass while paused, and the remaining time moves by less than 100 ms.
        device.pass(2_000)
        assertTrue("paused time does not run", left - view.remainingMs < 100)
        model.command("RESUME")
        // After resuming, the remaining time falls below its value at the pause.
        device.play { !view.paused && view.remainingMs < left }

        device.play { view.stage == "请在心中默背" }
        val silence = view.remainingMs
        // EXTEND adds more than 4 s to the silent stage.
        model.command("EXTEND")
        device.play { view.remainingMs > silence + 4_000 }
        // HINT plays a hint stage and then goes back to silent recitation.
        model.command("HINT")
        device.play { view.stage == "正在提示" }
        device.play { view.stage == "请在心中默背" }

        // NEXT skips to g2, so g1 records no attempt and the only attempt later is g2's.
        model.command("NEXT")
        device.play { view.groupId == "g2" }
        val start = view.index
        // Once playback is past the group's second sentence, REPEAT returns to the index where the
        // group began.
        device.play { view.index > start + 1 }
        model.command("REPEAT")
        device.play { view.index == start }
        device.play { view.stage == "独立默背" }
        // Revealing the text during independent recitation marks the attempt as hinted.
        model.command("REVEAL")
        playToEnd()
        awaitUntil { model.attempts.value.size == 1 }
        val attempt = model.attempts.value.single()
        assertEquals("g2", attempt.groupId)
        assertTrue("revealed text marks the attempt hinted", attempt.hinted)
        assertTrue(attempt.id.endsWith(":1"))

        begin(PracticeMode.LISTEN)
        // Reads the service's private session field by reflection and drives its player as a media
        // controller would.
        val session = RecitationService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(device.running) as MediaSession
        val player: Player = session.player
        // Media controls skip groups through seek to next.
        assertTrue(player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        player.pause()
        device.play { view.paused }
        player.play()
        device.play { !view.paused }
        // seekToNext moves on to group g2.
        player.seekToNext()
        device.play { view.groupId == "g2" }
        // seekToPrevious stays in g2 and lands on index 2.
        player.seekToPrevious()
        device.play { view.groupId == "g2" && view.index == 2 }
        // Stopping through the session ends it without marking it finished.
        player.stop()
        device.play { !view.active }
        assertEquals("已结束", view.stage)
        assertFalse(view.finished)
    }

    @Test fun savedSessionResumesAfterTheAppRestartsWithItsPendingChange() {
        begin(PracticeMode.LEARN, online = true)
        // Waits until index 3, so the saved index lies inside the session.
        device.play { view.index >= 3 }
        // The active session's settings list its own voice first.
        model.act { openActiveSettings() }
        assertEquals(qinglang, model.opened.value!!.options.first().packageId)
        // A change made while playing is held until the next group.
        assertEquals("将在下一组应用；按完整组继续，预计时长会相应变化", model.act { changeSettings(manifest, quick.copy(fixedSeconds = 4)) })
        model.command("PAUSE")
        device.play { view.paused }
        val index = view.index
        // canResume turns true once the paused session's checkpoint is saved.
        awaitUntil { model.canResume.value }
        // The process ends: the service goes, and a new process starts with no playback state.
        device.shutDown()
        Stub.app.playback.state.value = PlaybackView()
        model = newModel()
        awaitUntil { model.canResume.value }
        val saved = checkpoint()
        // The checkpoint holds both the paused index and the held change.
        assertEquals(index, saved.index)
        assertNotNull(saved.pendingChange)
        // Resuming starts again at the saved index.
        model.act { resumeSaved() }
        device.play { view.active }
        assertEquals(index, view.index)
        // Online, the text is fetched again from the library: it is non-empty and contains no ·
        // characters.
        assertTrue("text comes back from the library", view.text.isNotEmpty() && "·" !in view.text)
        device.play { view.groupId == "g2" }
        // The change is applied from the next group on, and the checkpoint no longer holds it.
        awaitUntil { checkpoint().settings.fixedSeconds == 4 }
        assertNull(checkpoint().pendingChange)
        playToEnd()
        // Two attempts in all, one per group.
        awaitUntil { model.attempts.value.size == 2 }
    }

    @Test fun aChangeWithOtherGroupingIsRefusedAtTheBoundary() {
        begin(PracticeMode.LEARN)
        // Regrouping as g1 = [s1] and g2 = [s2, s3], both reusing g1's prompt, gives grouping that
        // differs from the running session's.
        val regrouped = manifest.copy(groups = listOf(PracticeGroup("g1", listOf("s1"), manifest.groups[0].prompt), PracticeGroup("g2", listOf("s2", "s3"), manifest.groups[0].prompt)))
        model.act { changeSettings(regrouped, quick) }
        // The model accepts the change, but the session refuses it at the group boundary and shows
        // a playback error.
        device.play { view.error != null }
        assertEquals("该音色使用不同文本或分组，不能在当前练习中切换", view.error)
    }

    @Test fun aPackageWithdrawnDuringTheSessionStopsItAfterTheGroup() {
        begin(PracticeMode.LEARN)
        // The withdrawal reaches the app through the catalog refresh.
        Stub.withdraw(qinglang)
        model.act { refreshCatalog() }
        awaitUntil { qinglang in model.revoked.value }
        // The session finishes its current group, records that attempt and then stops with an
        // error.
        device.play { !view.active }
        assertEquals("此版本已撤回，当前组已完成，请选择其他内容", view.error)
        awaitUntil { model.attempts.value.size == 1 }
        // The revoked package can no longer be started.
        assertEquals("此内容已撤回，请下载其他版本", begin(PracticeMode.LEARN))
    }

    @Test fun ratingTodaysAttemptsSchedulesReviewsAndHistoryStaysUnrated() {
        begin(PracticeMode.LEARN)
        playToEnd()
        awaitUntil { model.attempts.value.size == 2 }
        val attempt = model.attempts.value.first { it.groupId == "g1" }
        // Two ratings on the same day both succeed.
        assertEquals("已更新复习安排", model.act { rate(attempt.id, Grade.FLUENT) })
        assertEquals("已更新复习安排", model.act { rate(attempt.id, Grade.HESITANT) })
        awaitUntil { model.attempts.value.first { it.id == attempt.id }.grade == "HESITANT" }
        // The worse grade of the day counts: level back to the day's baseline, due tomorrow.
        awaitUntil { model.reviews.value[attempt.groupKey]?.dailyGrade == Grade.HESITANT }
        // Worked case: level 0, due today plus one day.
        assertEquals(0 to LocalDate.now().plusDays(1), model.reviews.value.getValue(attempt.groupKey).let { it.level to it.due })
        // Both ratings are stored; they are sorted so that storage order does not matter.
        assertEquals(listOf("FLUENT", "HESITANT"), runBlocking { Stub.app.database.dao().allRatings() }.map { it.grade }.sorted())

        val dao = Stub.app.database.dao()
        runBlocking {
            // A rating of yesterday's attempt and of a LISTEN attempt are checked against rows
            // inserted straight into the database.
            dao.insertAttempt(attempt.copy(id = "old", localDay = LocalDate.now().minusDays(1).toString(), grade = null))
            dao.insertAttempt(attempt.copy(id = "listen", mode = "LISTEN"))
        }
        assertEquals("历史练习不能再次评级，请重新练习后评价", model.act { rate("old", Grade.FLUENT) })
        assertEquals("此模式不改变单组熟练度", model.act { rate("listen", Grade.FLUENT) })
    }

    @Test fun aRepeatedCompletionIsRecordedOnce() = runBlocking {
        val learning = Stub.app.learning
        // Calls complete directly with the fixed attempt id s:g1:9:0.
        learning.complete(manifest, "g1", "s:g1:9:0", PracticeMode.LEARN, false, null)
        val first = Stub.app.database.dao().allReviews()
        // Completing the same id again adds no attempt and leaves reviews unchanged.
        learning.complete(manifest, "g1", "s:g1:9:0", PracticeMode.LEARN, false, null)
        assertEquals(listOf("s:g1:9:0"), Stub.app.database.dao().allAttempts().map(AttemptRow::id))
        assertEquals(first, Stub.app.database.dao().allReviews())
        // A PASSAGE completion changes no review either.
        learning.complete(manifest, "g2", "s:g2:9:0", PracticeMode.PASSAGE, false, null)
        assertEquals(first, Stub.app.database.dao().allReviews())
    }
}
