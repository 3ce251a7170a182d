/*
 * Launches MainActivity under Robolectric with Compose. It checks that the five bottom tab labels
 * show, then taps a tab that needs a connection. A prompt to connect appears, and its OK button
 * leads to the connect screen.
 */
package app.lorlavel.sj

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTabsAndGatedTabAsksToConnect() {
        listOf("主页", "连接电视", "应用安装", "电视遥控器", "设备详情").forEach {
            // useUnmergedTree lets the label text match even when it is merged into the tab's
            // clickable node.
            rule.onNodeWithText(it, useUnmergedTree = true).assertIsDisplayed()
        }
        rule.onNodeWithText("设备详情", useUnmergedTree = true).performClick()
        rule.onNodeWithText("请连接设备").assertIsDisplayed()
        // Confirming the dialog should navigate rather than merely dismiss, which the count check
        // below verifies.
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("请连接设备").assertDoesNotExist()
        // The tab label and the opened screen's title.
        rule.onAllNodesWithText("连接电视", useUnmergedTree = true).assertCountEquals(2)
    }
}
