/*
 * Opens the device page after connecting to the TV. It checks the model and resolution shown and
 * pairs using the TV's pairing port and code. It then disconnects, checks that a gated tab asks to
 * connect, and forgets the device. A second test opens one quick operation's screen.
 */
package app.lorlavel.sj.ui.device

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class DeviceScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Before
    fun openDevice() {
        StandIns.connectTv()
        tap("设备详情")
    }

    @Test
    fun showsTvInfoPairsThenDisconnectGatesTabsAndForgetDropsDevice() {
        // Waits on text from the TV's own props, so it tracks whatever model StandIns.tv reports.
        waitFor(StandIns.tv.props.getValue("ro.product.model"))
        waitFor("1920 x 1080")
        tap("配对")
        val fields = rule.onAllNodes(hasSetTextAction())
        // Relies on field order in the pairing form: the second editable field takes the port, the
        // third the code.
        fields[1].performTextReplacement("${StandIns.tv.pairingPort}")
        fields[2].performTextReplacement(StandIns.tv.pairingCode)
        tap("确定")
        waitFor("配对成功，可验证配对")
        tap("断开")
        waitFor("未连接")
        tap("电视遥控器")
        // After disconnecting, a tab that needs a connection shows the connect prompt again;
        // Cancel dismisses it.
        waitFor("请连接设备")
        tap("Cancel")
        tap("忘记设备")
        // Checked on the repository rather than the UI: no recent device may keep the TV's ADB
        // port.
        rule.waitUntil(10_000) { AppServices.adbRepository.recentDevices.value.none { it.port == StandIns.tv.adbPort } }
    }

    @Test
    fun quickOpOpensItsScreen() {
        tap("应用管理")
        waitFor("查看、启动、停止或卸载应用")
    }
}
