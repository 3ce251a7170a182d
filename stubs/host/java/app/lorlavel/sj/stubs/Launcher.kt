// The start: plays the host's part. Runs MainActivity under Robolectric with the stand-ins on 127.0.0.1,
// prints the texts on screen and takes typed commands: tap <text>, type <text>, pick <path>, allow installs, back, quit.
// It also plays the phone's other parts: the TV's mDNS answer, the document chooser and other apps' screens.
package app.lorlavel.sj.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress

fun main() {
    val result = JUnitCore.runClasses(LauncherSession::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** A tall screen, so that every list item is composed and printed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class LauncherSession {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val announced = mutableSetOf<Any>()
    private var chooser: Intent? = null

    @Test
    fun run() {
        StandIns.initApp()
        val tv = StandIns.tv
        AppServices.settingsStore.update { it.copy(scanRanges = "127.0.0.1/32", defaultPort = tv.adbPort) }
        println("TV stand-in: 127.0.0.1:${tv.adbPort}, pairing port ${tv.pairingPort}, code ${tv.pairingCode}")
        println("Lorlavel API stand-in: ${StandIns.api.baseUrl}")
        while (true) {
            settle()
            otherApps()
            println("---- screen")
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
            print("> ")
            val line = readlnOrNull()?.trim() ?: break
            val arg = line.substringAfter(' ', "")
            runCatching {
                when {
                    line == "quit" -> return
                    line == "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    line.startsWith("tap ") -> tap(arg)
                    line.startsWith("type ") -> {
                        val focused = rule.onAllNodes(isFocused() and hasSetTextAction())
                        val target = if (focused.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasSetTextAction()) else focused
                        target[0].performTextReplacement(arg)
                    }
                    line.startsWith("pick ") -> shadowOf(rule.activity).receiveResult(chooser ?: return@runCatching println("! no chooser is open"),
                        Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile))).also { chooser = null }
                    line == "allow installs" -> shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
                    else -> println("commands: tap <text>, type <text>, pick <path>, allow installs, back, quit")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
        }
    }

    /** Taps the first node whose text is [text], else one whose text holds it, else one so described. */
    private fun tap(text: String) {
        val nodes = listOf(rule.onAllNodesWithText(text), rule.onAllNodesWithText(text, substring = true), rule.onAllNodesWithContentDescription(text))
            .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: return println("! no node shows $text")
        nodes[0].performClick()
    }

    /** Lets the app's background work land on the main thread before the screen is printed. */
    private fun settle() = repeat(4) {
        Thread.sleep(250)
        rule.waitForIdle()
        announceTv()
    }

    /** While the app discovers, the TV stand-in answers on both services from 127.0.0.1 through the NsdManager shadow. */
    private fun announceTv() {
        val nsd = shadowOf(rule.activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        listOf("_adb-tls-connect._tcp" to StandIns.tv.adbPort, "_adb-tls-pairing._tcp" to StandIns.tv.pairingPort).forEach { (type, port) ->
            val info = NsdServiceInfo().apply { serviceName = "adb-tv-stand-in"; serviceType = type }
            nsd.getDiscoveryListeners(type).orEmpty().filter { announced.add(it) }.forEach { it.onServiceFound(info) }
            info.host = InetAddress.getByName("127.0.0.1")
            info.port = port
            nsd.getResolveListeners(info).orEmpty().filter { announced.add(it) }.forEach { it.onServiceResolved(info) }
        }
    }

    /** Prints each screen of another app that the app opened (chooser, settings page, installer); keeps the chooser for pick. */
    private fun otherApps() = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList().asReversed().forEach {
        if (it.action == Intent.ACTION_OPEN_DOCUMENT) chooser = it
        // The installer's view of a content:// URI: the name and size that the app's provider gives it.
        val view = it.data?.takeIf { uri -> uri.scheme == "content" }?.let { uri ->
            runCatching {
                rule.activity.contentResolver.query(uri, null, null, null, null)!!.use { c ->
                    c.moveToFirst()
                    (0 until c.columnCount).joinToString(prefix = "(", postfix = ")") { i -> "${c.getColumnName(i)}=${c.getString(i)}" }
                }
            }.getOrElse { e -> "(${e.message})" }
        }
        println(listOfNotNull("[other app]", it.action, it.dataString, it.type, it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.joinToString(), view).joinToString(" "))
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
        if (texts.isNotEmpty()) println(texts.joinToString(" "))
        node.children.forEach { printTexts(it) }
    }
}
