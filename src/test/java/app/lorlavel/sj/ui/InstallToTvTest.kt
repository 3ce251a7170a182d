/*
 * UI tests for three ways of getting an APK onto the TV: an app already installed on the phone, an
 * APK chosen in the picker, and a file downloaded and pushed to the TV's Download folder. Each
 * test connects through StandIns.connectTv before running and drives screens by visible text. Each
 * waits for the result message and then checks the state held by StandIns.tv.
 */
package app.lorlavel.sj.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InstallToTvTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun connect() = StandIns.connectTv()

    /**
     * The APK is a temp text file holding one package= line; installs are verified by finding that
     * package name in StandIns.tv.packages.
     */
    private fun apk(pack: String) = File.createTempFile(pack, ".apk").apply { writeText("package=$pack\n") }

    /**
     * Uses a 30 s limit and substring matching, so a longer status message containing text also
     * counts.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openQuickOp(label: String) {
        rule.onNodeWithText("设备详情").performClick()
        // The quick-op entry may be below the fold, so the first scrollable node is scrolled until
        // the label exists before clicking it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
    }

    @Test fun localAppInstallsOnTv() {
        val pack = "tv.demo.local"
        // Registers a package with Robolectric's package manager whose sourceDir points at the
        // temp APK and whose label is 演示应用, so the local app list can find it by search.
        shadowOf(rule.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = pack
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = pack; sourceDir = apk(pack).path; nonLocalizedLabel = "演示应用" }
        })
        openQuickOp("本机应用")
        rule.onNodeWithText("搜索本机应用").performTextInput("演示")
        waitForText("演示应用")
        rule.onNodeWithText("安装").performClick()
        waitForText("演示应用 已安装到电视")
        assertTrue(pack in StandIns.tv.packages)
    }

    @Test fun pickedApkInstallsOnTv() {
        val pack = "tv.demo.picked"
        rule.onNodeWithText("应用安装").performClick()
        rule.onNodeWithText("选择 APK").performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult.intent
        // Robolectric starts no picker, so the picker's result carrying the temp APK's file Uri is
        // delivered by hand on the UI thread.
        rule.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk(pack)))) }
        rule.onNodeWithText("安装").performClick()
        waitForText("已安装到电视")
        assertTrue(pack in StandIns.tv.packages)
    }

    @Test fun downloadedFileIsPushed() {
        openQuickOp("在线下载")
        rule.onNodeWithText("下载文件并推送").performClick()
        // The URL is built from StandIns.api.baseUrl, so the download is served by the test's own
        // server; the final check compares the pushed content byte for byte.
        rule.onNodeWithText("下载链接").performTextInput("${StandIns.api.baseUrl}apk/tv.lorlavel.clock.apk")
        rule.onNodeWithText("开始").performClick()
        waitForText("已推送到 /sdcard/Download/tv.lorlavel.clock.apk")
        assertEquals("package=tv.lorlavel.clock\n", File(StandIns.tv.sdcard, "Download/tv.lorlavel.clock.apk").readText())
    }
}
