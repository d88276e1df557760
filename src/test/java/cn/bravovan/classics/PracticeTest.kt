package cn.bravovan.classics

import androidx.lifecycle.viewModelScope
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import cn.bravovan.classics.ui.ClassicsViewModel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    private val qinglang = "daxue-jing1-qinglang"
    private val quick = PracticeSettings(speed = 2.0, factor = 0.5, fixedSeconds = 3)
    private lateinit var model: ClassicsViewModel
    private lateinit var device: Device

    @Before fun start() {
        Stub.connect()
        model = ClassicsViewModel(Stub.app)
        listOf(model.packages, model.attempts, model.reviews, model.canResume).forEach { flow -> model.viewModelScope.launch { flow.collect {} } }
        device = Device(Stub.app)
        awaitUntil { model.catalogLoaded.value }
        val chapter = model.catalog.value.first { it.chapterId == "jing1" }
        model.act { download(chapter.voices.first { it.packageId == qinglang }, chapter.textRevision) }
        awaitUntil { model.packages.value.isNotEmpty() }
    }

    @After fun stop() = device.shutDown()

    @Test fun learnSessionPlaysToTheEndAndRecordsEachGroup() {
        val manifest = model.packages.value.single()
        model.act { start(manifest, quick, PracticeMode.LEARN, 0) }
        device.play { model.playback.value.active }
        assertTrue(model.playback.value.total > 0)
        device.play { !model.playback.value.active }
        assertTrue(model.playback.value.finished)
        awaitUntil { model.attempts.value.size == 2 }
        assertEquals(listOf("g2", "g1"), model.attempts.value.map { it.groupId })
        assertEquals(2, model.reviews.value.size)
        awaitUntil { !model.canResume.value }
    }
}
