/*
 * Starts the services, then renders the Compose UI in a dark or light theme taken from the stored
 * settings.
 */
package app.lorlavel.sj

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.lorlavel.sj.data.ThemeMode
import app.lorlavel.sj.ui.AdbManagerApp
import app.lorlavel.sj.ui.theme.AdbManagerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContent, because the composition reads AppServices.settingsStore at
        // once.
        AppServices.init(this)
        setContent {
            val settings by AppServices.settingsStore.settings.collectAsState()
            // Recomputed on each settings emission; System defers to the device's own dark-mode
            // setting.
            val dark = when (settings.themeMode) {
                ThemeMode.Dark -> true
                ThemeMode.Light -> false
                ThemeMode.System -> isSystemInDarkTheme()
            }
            AdbManagerTheme(darkTheme = dark) { AdbManagerApp() }
        }
    }
}
