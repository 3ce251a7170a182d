package app.lorlavel.sj.ui.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.stubs.StandIns
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNsdManager

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class DiscoveryPairingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The mDNS service type the discovery screen registers a listener for; the shadow is queried
     * with it.
     */
    private val type = "_adb-tls-connect._tcp"

    /** Opens 发现设备 and plays the TV's mDNS answer on [port] through Robolectric's NsdManager shadow. */
    private fun discover(port: Int): ShadowNsdManager {
        // Initialises the app without connecting, so the connection comes only from the discovered
        // service.
        StandIns.initApp()
        rule.onNodeWithText("连接电视").performClick()
        rule.onNodeWithText("发现设备").performClick()
        waitFor("无线调试服务")
        val nsd = shadowOf(rule.activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val info = NsdServiceInfo().apply { serviceName = "adb-tv"; serviceType = type }
        // single() expects exactly one discovery listener registered for this type.
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(info)
        // Host and port are filled in only after the found event, as a resolve would supply them.
        info.host = InetAddress.getByName("127.0.0.1")
        info.port = port
        nsd.getResolveListeners(info)!!.single().onServiceResolved(info)
        waitFor("127.0.0.1:$port")
        rule.onNodeWithText("使用").performClick()
        return nsd
    }

    @Test fun foundServiceConnectsFromHome2AndLeavingStopsDiscovery() {
        val nsd = discover(StandIns.tv.adbPort)
        rule.waitUntil(10_000) { AppServices.adbRepository.activeConnectionState.value == ConnectionState.Connected }
        // Leaving discovery after connecting must unregister the listener, after which the shadow
        // returns null for the type.
        rule.waitUntil(5_000) { nsd.getDiscoveryListeners(type) == null }
    }

    @Test fun refusedServiceEndsTheConnectingBar() {
        // A port freed right after binding has no listener, so the connect attempt is refused.
        discover(ServerSocket(0).use { it.localPort })
        waitFor("连接失败")
        // After the failure no indeterminate progress indicator may remain on screen.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
            .assertCountEquals(0)
    }

    @Test fun pairingChecksTheCode() {
        StandIns.initApp()
        rule.onNodeWithText("连接电视").performClick()
        rule.onNodeWithText("配对设备").performClick()
        rule.onNodeWithText("IP 地址").performTextInput("127.0.0.1")
        rule.onNodeWithText("配对端口").performTextInput("${StandIns.tv.pairingPort}")
        rule.onNodeWithText("配对码").performTextInput("000000")
        rule.onNodeWithText("开始配对").performClick()
        waitFor("失败")
        rule.onNodeWithText("配对码").performTextReplacement(StandIns.tv.pairingCode)
        rule.onNodeWithText("开始配对").performClick()
        waitFor("配对成功")
        // The saved device uses the TV's ADB port, not the pairing port typed above.
        assertTrue(AppServices.adbRepository.recentDevices.value.any { it.endpoint == "127.0.0.1:${StandIns.tv.adbPort}" })
    }
}
