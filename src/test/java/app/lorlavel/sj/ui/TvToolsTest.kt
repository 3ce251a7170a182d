/*
 * End-to-end UI tests for the TV tool screens reached from the device page: file transfer,
 * screenshot, shell, remote keys, system log and diagnostics log. The tall w411dp-h3000dp screen
 * keeps more items laid out, so taps by text find them without scrolling. The helpers look up text
 * by substring, wait up to 10 s, tap, replace the one editable field's text, read the clipboard's
 * first item and locate public storage folders. Each test starts by connecting through
 * StandIns.connectTv.
 */
package app.lorlavel.sj.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issues 10 and 11: files, screenshot, shell, remote, system log and diagnostics screens. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class TvToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every access reads StandIns.tv afresh instead of capturing it once.
     */
    private val tv get() = StandIns.tv

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * onNode requires exactly one editable field on screen; it fails if none or several match.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * The !! makes the test fail at once if the clipboard is empty.
     */
    private fun clip() = AppServices.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    private fun dir(type: String) = Environment.getExternalStoragePublicDirectory(type)

    @Before
    fun connect() = StandIns.connectTv()

    private fun quickOp(label: String) {
        tap("设备详情")
        tap(label)
    }

    @Test
    fun filesListPushAndPull() {
        File(tv.sdcard, "tv-note.txt").writeText("from tv")
        quickOp("文件传输")
        waitFor("tv-note.txt")
        rule.onNodeWithContentDescription("下载 tv-note.txt").performClick()
        waitFor("已保存到")
        // A pulled file is expected in the phone's public Downloads folder under its TV name.
        assertEquals("from tv", File(dir(Environment.DIRECTORY_DOWNLOADS), "tv-note.txt").readText())
        val phone = File.createTempFile("phone", ".txt").apply { writeText("from phone") }
        rule.onNodeWithContentDescription("上传文件").performClick()
        val activity = shadowOf(rule.activity)
        // The picker result is replayed by hand, handing the temp file's Uri back to the upload
        // screen.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(phone)))
        waitFor("已上传")
        assertTrue(has(phone.name))
        assertEquals("from phone", File(tv.sdcard, phone.name).readText())
    }

    @Test
    fun screenshotShowsAndSaves() {
        quickOp("截图")
        tap("截取屏幕")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("电视截图").fetchSemanticsNodes().isNotEmpty() }
        tap("保存到相册")
        waitFor("已保存到")
        // single() requires the Pictures folder to hold exactly one file, and ImageIO.read returns
        // null for anything it cannot decode, so this proves one real image was saved.
        assertNotNull(ImageIO.read(dir(Environment.DIRECTORY_PICTURES).listFiles()!!.single()))
    }

    @Test
    fun shellShowsOutputAndExitCode() {
        quickOp("Shell")
        type("echo hi")
        tap("执行")
        waitFor("退出码 0")
        rule.onNodeWithText("hi").assertExists()
        // A successful run clears the command, so the button is disabled until new text is typed.
        rule.onNodeWithText("执行").assertIsNotEnabled()
        type("nosuchcmd")
        tap("执行")
        waitFor("nosuchcmd: inaccessible or not found")
        // The failed command's entry is added below and the earlier echo entry stays in the
        // history.
        assertTrue(has("退出码 127") && has("$ echo hi"))
    }

    @Test
    fun remoteSendsKeysAndExplainsRefusal() {
        tap("电视遥控器")
        // Keys are matched only inside a scrollable ancestor, because a label such as 主页 is also a
        // bottom tab.
        val key = { label: String -> rule.onNode(hasText(label) and hasAnyAncestor(hasScrollAction())).performClick() }
        key("主页")
        // 3 matches Android's KEYCODE_HOME for the home key.
        rule.waitUntil(10_000) { tv.keyEvents.lastOrNull() == 3 }
        // Reset in finally so a failure here does not leave the TV refusing input for other tests.
        tv.refuseInput = true
        try {
            key("菜单")
            waitFor("目标设备禁止 ADB 按键控制")
        } finally {
            tv.refuseInput = false
        }
    }

    @Test
    fun logsFilterCopyAndClear() {
        val error = "01-01 00:00:00.000 100 100 E ToolsTest: boom"
        // Lines use the threadtime log layout with priorities E and W, so the E filter below must
        // hide the W line.
        tv.logLines += listOf(error, "01-01 00:00:00.000 100 100 W ToolsTest: careful")
        quickOp("系统日志")
        waitFor("careful")
        tap("E")
        assertTrue(has("boom") && !has("careful"))
        rule.onNodeWithContentDescription("复制日志").performClick()
        assertTrue(clip().contains("boom") && !clip().contains("careful"))
        // Tapping a single log line copies exactly that line, replacing the earlier copied block.
        tap(error)
        assertEquals(error, clip())
        rule.onNodeWithContentDescription("清空日志").performClick()
        waitFor("日志已清空")
        assertTrue(tv.logLines.isEmpty() && !has("boom"))
    }

    @Test
    fun diagnosticsListConnectAndCopy() {
        quickOp("设置")
        tap("诊断日志")
        waitFor("127.0.0.1")
        rule.onNodeWithContentDescription("复制日志").performClick()
        assertTrue(clip().contains("127.0.0.1"))
    }
}
