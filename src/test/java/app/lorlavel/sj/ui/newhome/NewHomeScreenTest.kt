/*
 * Exercises the code-lookup home screen against the app-list server started by StandIns. It covers
 * malformed, unknown and valid codes, category filtering and loading more items. It downloads an
 * APK into the public Download/lorlavel folder and then installs it either on the connected TV or
 * through this phone's installer.
 */
package app.lorlavel.sj.ui.newhome

import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class NewHomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun open(code: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        tap("打开")
    }
    private fun download(name: String) {
        rule.onAllNodesWithText("立即下载")[0].performClick()
        waitFor("$name.apk 下载完成")
        // StandIns.initApp sets external storage to the parent of the public Download folder, so
        // this path matches where the app saves the file.
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lorlavel/$name.apk")
        assertTrue(apk.readText().startsWith("package=tv.lorlavel."))
    }

    @Test
    fun codesListFilterAndDownloadAsksToConnect() {
        StandIns.initApp()
        open("AB1")
        waitFor("口令必须是4位数字或字母")
        open("9999")
        waitFor("口令不存在或已失效")
        open("A1B2")
        waitFor("影视播放器")
        assertTrue(has("空间清理") && !has("相册"))
        // The first page omits 相册, which appears only after loading more.
        tap("加载更多（还有 2 个）")
        waitFor("相册")
        tap("工具")
        assertTrue(has("文件管理") && !has("影视播放器") && !has("相册"))
        tap("未分类")
        assertTrue(has("相册") && has("桌面时钟") && !has("文件管理"))
        download("桌面时钟")
        tap("电视安装")
        waitFor("请先连接电视后再使用此功能")
    }

    @Test
    fun tvInstallWhileConnectedInstallsOnTv() {
        StandIns.connectTv()
        // Removing the package first lets the final assertion prove that the TV's pm install added
        // it back; that pm names the package from the package= text in the downloaded bytes.
        StandIns.tv.packages.remove("tv.lorlavel.game")
        open("8888")
        waitFor("体感游戏")
        download("体感游戏")
        tap("电视安装")
        waitFor("电视安装成功")
        assertTrue("tv.lorlavel.game" in StandIns.tv.packages)
    }

    @Test
    fun installOnThisPhoneHandsTheApkToTheInstaller() {
        StandIns.initApp()
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        open("8888")
        waitFor("体感游戏")
        download("体感游戏")
        tap("本设备安装")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK reaches the installer as a content URI from the app's FileProvider authority.
        assertEquals("app.lorlavel.sj.fileprovider", intent.data!!.authority)
    }
}
