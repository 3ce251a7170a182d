/*
 * Keeps the settings in one StateFlow, seeded from SharedPreferences at construction and written
 * back on each update or clear. Readers collect settings, and writers pass a transform to update,
 * so every change is both persisted and emitted. Missing or unknown stored values fall back to the
 * AppSettings defaults one field at a time.
 */
package app.lorlavel.sj.data

import android.content.Context
import app.lorlavel.sj.scrcpy.ScrcpyOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stored by constant name, so renaming a constant makes saved values fall back to System.
 */
enum class ThemeMode(val label: String) { System("跟随系统"), Light("浅色"), Dark("深色") }

/** 镜像清晰度档位，各自给出 scrcpy 参数。 */
enum class MirrorQualityPreset(val label: String, val options: ScrcpyOptions) {
    Smooth("流畅", ScrcpyOptions(maxSize = 1024, maxFps = 30, videoBitRate = 2_000_000)),
    Balanced("均衡", ScrcpyOptions()),
    Clear("高清", ScrcpyOptions(maxSize = 1920, maxFps = 60, videoBitRate = 8_000_000))
}

/**
 * Its defaults serve both a fresh install and each key absent from storage.
 */
data class AppSettings(
    val defaultPort: Int = 5555,
    val connectTimeoutSeconds: Int = 10,
    val discoveryTimeoutSeconds: Int = 15,
    val scanRanges: String = "",
    val themeMode: ThemeMode = ThemeMode.System,
    val mirrorQuality: MirrorQualityPreset = MirrorQualityPreset.Balanced
)

/** 应用设置，存于 SharedPreferences，重启后保留。 */
class AppSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = state.asStateFlow()

    /**
     * Writes every field, not only the changed ones; apply() saves in the background while the
     * flow updates at once.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(state.value)
        prefs.edit()
            .putInt("default_port", next.defaultPort)
            .putInt("connect_timeout", next.connectTimeoutSeconds)
            .putInt("discovery_timeout", next.discoveryTimeoutSeconds)
            .putString("scan_ranges", next.scanRanges)
            .putString("theme_mode", next.themeMode.name)
            .putString("mirror_quality", next.mirrorQuality.name)
            .apply()
        state.value = next
    }

    fun clear() {
        prefs.edit().clear().apply()
        // Resets to the same values a fresh install gets.
        state.value = AppSettings()
    }

    /**
     * Values are taken as stored without range checks; an enum name that matches no constant gives
     * the default.
     */
    private fun load(): AppSettings {
        val defaults = AppSettings()
        return AppSettings(
            defaultPort = prefs.getInt("default_port", defaults.defaultPort),
            connectTimeoutSeconds = prefs.getInt("connect_timeout", defaults.connectTimeoutSeconds),
            discoveryTimeoutSeconds = prefs.getInt("discovery_timeout", defaults.discoveryTimeoutSeconds),
            scanRanges = prefs.getString("scan_ranges", null) ?: defaults.scanRanges,
            themeMode = ThemeMode.entries.firstOrNull { it.name == prefs.getString("theme_mode", null) } ?: defaults.themeMode,
            mirrorQuality = MirrorQualityPreset.entries.firstOrNull { it.name == prefs.getString("mirror_quality", null) }
                ?: defaults.mirrorQuality
        )
    }
}
