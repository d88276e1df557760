package cn.bravovan.classics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cn.bravovan.classics.playback.PlaybackView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs as a user does them on the screens. */
@RunWith(RobolectricTestRunner::class)
class UiJourneyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var device: Device

    @Before fun launch() {
        Stub.connect()
        device = Device(Stub.app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shows("大学 · 经一章")
    }

    @After fun close() {
        scenario.close()
        device.shutDown()
    }

    private fun shows(text: String, substring: Boolean = false) = runCatching {
        compose.waitUntil(20_000) { device.deliver(); runCatching { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
    }.onFailure { println("on screen: " + compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }) }.getOrThrow()

    private fun tap(text: String, index: Int = 0) {
        // A message on screen is put away first, as a user would swipe it, so it covers nothing.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().forEach { node ->
            compose.onNode(SemanticsMatcher("snackbar") { it.id == node.id }).performSemanticsAction(SemanticsActions.Dismiss)
        }
        compose.onAllNodesWithText(text)[index].run { runCatching { performScrollTo() }; performClick() }
    }

    private fun SemanticsNodeInteraction.scrolledTo(text: String) = performScrollToNode(hasText(text, substring = true))

    private fun play(done: () -> Boolean) {
        device.play(done = done)
        compose.waitForIdle()
    }

    private fun downloadQinglang() {
        tap("大学 · 经一章")
        shows("清朗 · 朱熹章句")
        tap("下载", 1)
        shows("音频已下载；离线听背时不显示经文原文")
    }

    @Test fun libraryReadingDownloadPracticeAndRecords() {
        tap("书库")
        compose.onNodeWithText("搜索").performTextReplacement("学而")
        tap("搜索云端")
        shows("找到 1 篇云端内容")
        tap("论语 · 学而第一")
        shows("人不知而不愠，不亦君子乎？")
        tap("关闭")
        tap("清空")
        shows("已更新云端书库")
        tap("首页")

        // A whole online session, with the controls and the page that adjusts it.
        downloadQinglang()
        tap("1.5x")
        tap("10 秒/短句")
        tap("开始练习")
        play { Stub.app.playback.state.value.active }
        shows("学习 · 第 1/", substring = true)
        shows("大学之道，")
        tap("暂停")
        shows("继续")
        tap("继续")
        shows("暂停")
        tap("收起")
        shows("今日听背")
        // Another version's page offers no 应用, only a start, which the model refuses.
        compose.onNode(hasScrollToNodeAction()).scrolledTo("已下载语音 · 先回忆再核对")
        tap("已下载语音 · 先回忆再核对")
        shows("离线 · 不显示原文")
        assertEquals(0, compose.onAllNodesWithText("应用").fetchSemanticsNodes().size)
        tap("开始练习")
        shows("请先结束当前练习，再开始新的练习")
        tap("关闭")
        // The mini player above the tabs opens the full player again.
        compose.onAllNodesWithText("剩余", substring = true)[0].performClick()
        tap("调整设置")
        shows("应用")
        tap("关闭")
        tap("收起")
        // The session ends under the mini player on 书库, a page that shows no records: its end is shown.
        tap("书库")
        shows("云端书库")
        play { !Stub.app.playback.state.value.active }
        shows("本次练习完成", substring = true)

        // Both groups are recorded, so the library's start finds nothing new to learn.
        tap("书库")
        tap("大学 · 经一章")
        shows("清朗 · 朱熹章句")
        tap("开始练习")
        shows("当前没有新组或到期复习", substring = true)

        // After a restart (a new activity and model) the page offers the saved settings.
        scenario.close()
        device.shutDown()
        Stub.app.playback.state.value = PlaybackView()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shows("大学 · 经一章")
        compose.onNode(hasScrollToNodeAction()).scrolledTo("已下载语音 · 先回忆再核对")
        tap("已下载语音 · 先回忆再核对")
        shows("离线 · 不显示原文")
        compose.waitUntil { runCatching { compose.onNodeWithText("1.5x").assertIsSelected() }.isSuccess }
        compose.onNodeWithText("10 秒/短句").assertIsSelected()
        tap("复习")
        tap("重复已练内容")
        tap("开始练习")
        play { Stub.app.playback.state.value.active }
        tap("下一组")
        play { Stub.app.playback.state.value.groupId == "g2" }
        tap("结束")
        play { !Stub.app.playback.state.value.active }
        shows("已结束", substring = true)

        tap("记录")
        shows("熟练")
        tap("熟练")
        shows("已更新复习安排")
    }

    @Test fun settingsEndpointDeleteAndBackup() {
        downloadQinglang()
        tap("设置")
        compose.onNodeWithText(Stub.endpoint).performTextReplacement("http://localhost:1")
        tap("保存地址")
        shows("请填写云端 HTTPS 地址")
        compose.onNodeWithText("http://localhost:1").performTextReplacement(Stub.endpoint)
        tap("保存地址")
        shows("云端书库已连接")

        tap("删除")
        shows("确认删除")
        tap("取消")
        tap("删除")
        tap("确认删除")
        shows("已删除音频，学习记录保留")

        val file = Uri.fromFile(File(Stub.app.cacheDir, "ui-backup.json"))
        tap("导出备份")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, file)
        shows("备份已导出")
        tap("导入备份")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, file)
        shows("恢复备份")
        tap("恢复")
        shows("学习记录与设置已恢复")
    }

    /** The system document picker: the user chooses [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
