package app.lorlavel.sj.ui.home2

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class Home2ScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Connecting and scanning finish on background work, so this polls for up to 10 s for any node
     * whose text contains the given text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun invalidIpThenManualConnect() {
        StandIns.initApp()
        rule.onNodeWithText("连接电视").performClick()
        rule.onNodeWithText("IP 地址").performTextInput("999.1.1.1")
        rule.onNodeWithText("IP 地址格式不正确", substring = true).assertExists()
        rule.onNodeWithText("连接").assertIsNotEnabled()
        rule.onNodeWithText("IP 地址").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("端口").performTextReplacement("${StandIns.tv.adbPort}")
        rule.onNodeWithText("连接").assertIsEnabled().performClick()
        waitFor("设备连接成功")
        rule.onNodeWithText("已连接设备").assertExists()
    }

    @Test fun scanFindsStandInAndTapConnects() {
        StandIns.initApp()
        AppServices.settingsStore.update { it.copy(scanRanges = "127.0.0.1/32", defaultPort = StandIns.tv.adbPort) }
        rule.onNodeWithText("连接电视").performClick()
        val endpoint = "127.0.0.1:${StandIns.tv.adbPort}"
        waitFor(endpoint)
        waitFor("发现 1 个 ADB 设备")
        rule.onNodeWithText(endpoint).performClick()
        rule.waitUntil(10_000) { AppServices.adbRepository.activeConnectionState.value == ConnectionState.Connected }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("手动连接").fetchSemanticsNodes().isEmpty() }
    }
}
