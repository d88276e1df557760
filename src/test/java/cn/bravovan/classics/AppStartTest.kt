package cn.bravovan.classics

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnHomeAndOpensEveryTab() {
        Stub.newProcess()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("今日听背").assertExists()
            compose.onNodeWithText("书库").performClick()
            compose.onNodeWithText("云端书库").assertExists()
            compose.onNodeWithText("记录").performClick()
            compose.onNodeWithText("练习记录").assertExists()
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("保存地址").assertExists()
            compose.onNodeWithText("首页").performClick()
            compose.onNodeWithText("今日听背").assertExists()
        }
    }
}
