/*
 * Shows a settings page: a top bar with a diagnostics action, then a lazy list with connection
 * fields, mirror quality and theme choices, data-clearing buttons, an optional message and the
 * version. SettingsScreen connects SettingsViewModel's state and handlers to SettingsContent.
 * SettingsContent holds no state of its own, so the preview can reuse it with a default state and
 * empty callbacks. Fixed labels and section headers come from SettingsScreenSingletons through the
 * singletons alias. Each text field passes its raw string straight to its handler.
 */
package app.lorlavel.sj.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.lorlavel.sj.BuildConfig
import app.lorlavel.sj.data.MirrorQualityPreset
import app.lorlavel.sj.data.ThemeMode
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.theme.AdbManagerTheme
import app.lorlavel.sj.ui.theme.AppDimens

/**
 * A short alias, so the shared lambdas can be passed as slot content without building new lambdas.
 */
private val singletons = SettingsScreenSingletons

@Composable
fun SettingsScreen(bottomPadding: Dp, onDiagnostics: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    // The bottom padding is applied to the whole column, so both the top bar and the list end
    // above that space.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(bottom = bottomPadding)) {
        AppTopBar(title = singletons.title, actions = { ActionButton("诊断日志", onDiagnostics) })
        // Handlers are passed by position, so their order must match SettingsContent's parameters.
        // The four (String) -> Unit handlers can be swapped and still compile, but then input
        // would go to the wrong setting.
        SettingsContent(
            state, viewModel::onPortChange, viewModel::onConnectTimeoutChange, viewModel::onDiscoveryTimeoutChange,
            viewModel::onSubnetChange, viewModel::onThemeModeChange, viewModel::onQualityPresetChange,
            viewModel::clearHistory, viewModel::clearAll
        )
    }
}

@Composable
fun SettingsContent(
    state: SettingsUiState,
    onPortChange: (String) -> Unit,
    onConnectTimeoutChange: (String) -> Unit,
    onDiscoveryTimeoutChange: (String) -> Unit,
    onSubnetChange: (String) -> Unit,
    onThemeModeChange: (ThemeMode) -> Unit,
    onQualityPresetChange: (MirrorQualityPreset) -> Unit,
    onClearHistory: () -> Unit,
    onClearAll: () -> Unit,
) {
    // Read from the generated BuildConfig at build time, not from the view model state.
    val version = BuildConfig.VERSION_NAME
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(AppDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing)
    ) {
        item(content = singletons.connectionSection)
        // Field draws only the optional slots it is given. The port uses a label, the timeouts use
        // a suffix, and the scan range uses a placeholder.
        item { Field("默认端口", state.port, onPortChange, label = singletons.portLabel) }
        item { Field("连接超时", state.connectTimeout, onConnectTimeoutChange, suffix = singletons.connectTimeoutSuffix) }
        item { Field("发现超时", state.discoveryTimeout, onDiscoveryTimeoutChange, suffix = singletons.discoveryTimeoutSuffix) }
        // The scan range is read from state.settings, while the port and timeouts are read from
        // their own fields on state.
        item { Field("扫描网段", state.settings.scanRanges, onSubnetChange, placeholder = singletons.scanRangePlaceholder) }
        item(content = singletons.mirrorSection)
        // Lists every preset, in declaration order, as a chip. A chip is selected when it equals
        // the stored preset.
        item { Choices(MirrorQualityPreset.entries, state.settings.mirrorQuality, MirrorQualityPreset::label, onQualityPresetChange) }
        item(content = singletons.appearanceSection)
        // Same pattern as the quality chips, applied to the theme modes.
        item { Choices(ThemeMode.entries, state.settings.themeMode, ThemeMode::label, onThemeModeChange) }
        item(content = singletons.dataSection)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.compactGap)) {
                ActionButton("清除历史设备", onClearHistory)
                ActionButton("清除全部数据", onClearAll)
            }
        }
        // The message item is added only when the state holds a message.
        state.message?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.primary) } }
        item(content = singletons.aboutSection)
        item { Text("版本 $version") }
    }
}

@Composable
private fun Field(
    title: String,
    value: String,
    onChange: (String) -> Unit,
    label: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null
) {
    Column {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = label, placeholder = placeholder, suffix = suffix, singleLine = true)
    }
}

@Composable
private fun <T> Choices(options: List<T>, selected: T, text: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.compactGap)) {
        options.forEach { option -> FilterChip(option == selected, { onSelect(option) }, label = { Text(text(option)) }) }
    }
}

@Composable
private fun ActionButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick) { Text(text) }
}

/**
 * Wraps the preview in the app theme so colors and type match the real screen.
 */
@Preview(showBackground = true)
@Composable
private fun SettingsContentPreview() {
    AdbManagerTheme(content = singletons.previewContent)
}
