/*
 * Checks three settings on the settings screen, reached through device details. Switching to dark
 * changes the subtitle's text colour. Clearing history empties the repository's recent devices. A
 * port typed here becomes the port that a newly built Home2ViewModel starts with.
 */
package app.lorlavel.sj.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.MainActivity
import app.lorlavel.sj.stubs.StandIns
import app.lorlavel.sj.ui.home2.Home2ViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the colour from the layout Compose produced for the subtitle; the GetTextLayoutResult
     * action fills the list, and its first entry is used.
     */
    private fun subtitleColor() = mutableListOf<TextLayoutResult>().also { results ->
        rule.onNodeWithText("ADB 连接默认值").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
    }[0].layoutInput.style.color

    @Test
    fun portThemeAndClearHistory() {
        StandIns.connectTv()
        rule.onNodeWithText("设备详情").performClick()
        rule.onNodeWithText("设置").performClick()
        val lightColor = subtitleColor()
        rule.onNodeWithText("深色").performClick()
        assertNotEquals(lightColor, subtitleColor())

        rule.onNodeWithText("端口").performTextReplacement("6666")
        rule.onNodeWithText("清除历史设备").performClick()
        assertTrue(AppServices.adbRepository.recentDevices.value.isEmpty())
        runBlocking { AppServices.adbRepository.disconnect() }
        // A Home2ViewModel created after the change picks up the port stored through the settings
        // screen.
        assertEquals("6666", Home2ViewModel().uiState.value.port)
    }
}
