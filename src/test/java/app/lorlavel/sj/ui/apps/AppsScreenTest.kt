/*
 * Walks the app manager on the connected TV. It adds one user package and checks the system and
 * user filters against it and the alphabetically first system package. It then searches for the
 * user package and uses its action menu to export, disable and uninstall it, checking the result
 * on StandIns.tv after each step.
 */
package app.lorlavel.sj.ui.apps

import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import app.lorlavel.sj.stubs.TvPackage
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class AppsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("应用操作").performClick()
        tap(item)
    }

    @Test
    fun listsFiltersAndManagesApps() {
        StandIns.connectTv()
        val tv = StandIns.tv
        val pkg = "tv.lorlavel.devtest"
        // The export check only compares the saved file with exactly these bytes.
        tv.packages[pkg] = TvPackage(pkg, system = false, apk = byteArrayOf(80, 75, 3, 4))
        // minOf picks a system package by name, so the lookup does not depend on how many system
        // packages exist.
        val sys = tv.packages.values.filter { it.system }.minOf { it.packageName }
        tap("设备详情")
        tap("应用管理")
        waitFor(sys)
        tap("系统应用")
        assertTrue(has(sys) && !has(pkg))
        tap("用户应用")
        assertTrue(has(pkg) && !has(sys))
        // Searching narrows the list to the one package, so the single 应用操作 button found by menu
        // belongs to it.
        rule.onNode(hasSetTextAction()).performTextReplacement(pkg)
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$pkg.apk")
        menu("导出")
        waitFor("已导出到 ${apk.path}")
        assertArrayEquals(tv.packages.getValue(pkg).apk, apk.readBytes())
        // Disabling asks for confirmation; the list row's status text then changes.
        menu("停用")
        tap("确认")
        waitFor("用户 · 已停用")
        assertFalse(tv.packages.getValue(pkg).enabled)
        menu("卸载")
        waitFor("确定卸载 $pkg？")
        tap("确认")
        // With the search still set to the removed package, the list becomes empty.
        waitFor("暂无应用")
        assertFalse(pkg in tv.packages)
    }
}
