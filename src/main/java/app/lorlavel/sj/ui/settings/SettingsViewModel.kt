/*
 * Holds the settings screen's state in a MutableStateFlow seeded from the store's current settings
 * and exposes it read-only as uiState. Numeric fields keep the raw text the user typed, so the
 * field always shows the input. Each change is parsed, and only a value inside its range goes
 * through save into the store. Enum and subnet choices go straight through save. save then copies
 * the store's settings back into the state so the two stay aligned, and the two clear actions also
 * post a message string.
 */
package app.lorlavel.sj.ui.settings

import androidx.lifecycle.ViewModel
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.data.AppSettings
import app.lorlavel.sj.data.AppSettingsStore
import app.lorlavel.sj.data.MirrorQualityPreset
import app.lorlavel.sj.data.ThemeMode
import app.lorlavel.sj.repository.AdbRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 设置页状态：数字项保留输入原文，合法时才写入 [settings]。 */
data class SettingsUiState(
    val settings: AppSettings = AppSettings(),
    val port: String = settings.defaultPort.toString(),
    val connectTimeout: String = settings.connectTimeoutSeconds.toString(),
    val discoveryTimeout: String = settings.discoveryTimeoutSeconds.toString(),
    val message: String? = null
)

class SettingsViewModel(
    private val store: AppSettingsStore = AppServices.settingsStore,
    private val repository: AdbRepository = AppServices.adbRepository
) : ViewModel() {
    /**
     * Seeded once; later changes made to the store elsewhere are not observed here, only picked up
     * after save or clearAll.
     */
    private val state = MutableStateFlow(SettingsUiState(store.settings.value))
    val uiState: StateFlow<SettingsUiState> = state.asStateFlow()

    fun onPortChange(value: String) {
        state.update { it.copy(port = value) }
        // Example: "8080" saves 8080, while "0", "70000" or "80a" update only the text and leave
        // settings.defaultPort at its last valid value.
        value.positive(65535)?.let { port -> save { it.copy(defaultPort = port) } }
    }

    fun onConnectTimeoutChange(value: String) {
        state.update { it.copy(connectTimeout = value) }
        // The only upper bound is Int.MAX_VALUE; a number too long for Int makes toIntOrNull
        // return null, so nothing is saved.
        value.positive()?.let { s -> save { it.copy(connectTimeoutSeconds = s) } }
    }

    fun onDiscoveryTimeoutChange(value: String) {
        state.update { it.copy(discoveryTimeout = value) }
        value.positive()?.let { s -> save { it.copy(discoveryTimeoutSeconds = s) } }
    }

    fun onSubnetChange(value: String) = save { it.copy(scanRanges = value) }

    fun onThemeModeChange(mode: ThemeMode) = save { it.copy(themeMode = mode) }

    fun onQualityPresetChange(preset: MirrorQualityPreset) = save { it.copy(mirrorQuality = preset) }

    fun clearHistory() {
        repository.clearHistory()
        state.update { it.copy(message = "已清除历史设备") }
    }

    fun clearAll() {
        store.clear()
        repository.clearHistory()
        // Replaces the whole state, so the raw text fields are rebuilt from the store's defaults
        // and any invalid text still on screen is dropped.
        state.value = SettingsUiState(store.settings.value, message = "已恢复默认设置并清除历史设备")
    }

    /**
     * Yields null for non-numbers, Int overflow, zero, negatives and anything above max.
     */
    private fun String.positive(max: Int = Int.MAX_VALUE) = toIntOrNull()?.takeIf { it in 1..max }

    /**
     * The store is written first and the state then reads store.settings.value, so the UI shows
     * what the store actually holds after transform.
     */
    private fun save(transform: (AppSettings) -> AppSettings) {
        store.update(transform)
        state.update { it.copy(settings = store.settings.value) }
    }
}
