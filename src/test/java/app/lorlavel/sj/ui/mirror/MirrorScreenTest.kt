/*
 * Opens device details and then the mirror screen on a TV already connected by StandIns.connectTv.
 * It waits for the codec line, checks the model name taken from the TV's props, and checks that
 * going back ends the scrcpy server session.
 */
package app.lorlavel.sj.ui.mirror

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class MirrorScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsDeviceAndCodecAndStopsServerOnBack() {
        StandIns.connectTv()
        rule.onNodeWithText("设备详情").performClick()
        rule.onNodeWithText("屏幕镜像").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("编码：h264").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("设备：${StandIns.tv.props.getValue("ro.product.model")}").assertExists()
        // TvStandIn sets scrcpyRunning only when scrcpy-server.jar exists in its /data/local/tmp,
        // so this also shows that the app pushed the server before starting it.
        assertTrue(StandIns.tv.scrcpyRunning)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitUntil(10_000) { !StandIns.tv.scrcpyRunning }
    }
}
