/*
 * Shows the local APK install page: the user picks a file through the system document picker, and
 * the install button asks the view model to install it. The view model owns all state.
 * InstallApkScreen collects that state and wires picker and install callbacks into it.
 * InstallApkContent and InstallStatusMessage only render the state they are given and report
 * clicks upward, so the preview can run them with a fixed state and no view model.
 */
package app.lorlavel.sj.ui.install

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.components.SectionHeader
import app.lorlavel.sj.ui.theme.AdbManagerTheme
import app.lorlavel.sj.ui.theme.AppDimens

/**
 * 本地 APK 安装页。
 *
 * 屏幕只负责拼装界面并把用户动作交给 ViewModel。
 */
@Composable
fun InstallApkScreen(
    bottomPadding: Dp = 0.dp,
    onBackClick: () -> Unit,
    viewModel: InstallApkViewModel = viewModel()
) {
    // collectAsState subscribes to the view model's state flow, so each new state it emits
    // recomposes this screen and the delegate always reads the latest value.
    val state by viewModel.uiState.collectAsState()
    // remember 稳定传给选择器和按钮点击的函数引用，避免页面重组时无意义地换新实例。
    val pickApk = remember(viewModel) {
        { uri: Uri? -> viewModel.onApkSelected(uri) }
    }
    // OpenDocument opens the system document picker. Its result is the chosen Uri, or null when
    // the user backs out, and that null still reaches onApkSelected, which must handle it.
    val launchApkPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = pickApk
    )
    // Keyed on the launcher, so the click lambda is rebuilt only if the registered launcher
    // instance changes and never calls a stale one.
    val chooseApk = remember(launchApkPicker) {
        {
            // The array filters which MIME types the picker lists. Adding application/octet-stream
            // also shows APKs that a storage provider reports only as generic binary data.
            launchApkPicker.launch(
                arrayOf(
                    "application/vnd.android.package-archive",
                    "application/octet-stream"
                )
            )
        }
    }

    // A bound method reference to the view model, so pressing install needs no UI logic here; any
    // check on whether installing can proceed happens in the view model.
    val requestInstall = remember(viewModel) { viewModel::onInstallClick }
    // Hands off to a stateless composable so the layout can be previewed with a hand-built state.
    InstallApkContent(
        bottomPadding = bottomPadding,
        state = state,
        onBackClick = onBackClick,
        onPickClick = chooseApk,
        onInstallClick = requestInstall
    )
}

/**
 * Everything shown comes from state, and every user action leaves through a callback, so this
 * composable keeps no state of its own.
 */
@Composable
private fun InstallApkContent(
    bottomPadding: Dp = 0.dp,
    state: InstallApkUiState,
    onBackClick: () -> Unit,
    onPickClick: () -> Unit,
    onInstallClick: () -> Unit
) {
    // The whole page scrolls, top bar included, so the card stays reachable on short screens or
    // with large fonts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        AppTopBar(
            title = { Text("安装 APK") },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                    )
                }
            },
        )

        // The extra bottomPadding is added on top of the normal screen padding. In the preview,
        // the bottom inset is AppDimens.screenPadding + 16.dp, which keeps the card clear of an
        // overlaying bottom bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = AppDimens.screenPadding,
                    top = AppDimens.screenPadding,
                    end = AppDimens.screenPadding,
                    bottom = AppDimens.screenPadding + bottomPadding
                ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.sectionGap)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppDimens.cardRadius),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
            ) {
                Column(
                    modifier = Modifier.padding(AppDimens.cardPadding),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    SectionHeader(
                        title = "本地 APK",
                        subtitle = "安装前请确认目标设备已连接",
                    )
                    // With no file chosen, selectedName is null and the placeholder text is shown
                    // instead.
                    Text(
                        text = state.selectedName ?: "尚未选择文件",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The URI line is added only when selectedUriText is non-null, so the card is
                    // one line shorter before a file is picked.
                    state.selectedUriText?.let { uriText ->
                        Text(
                            text = uriText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    InstallStatusMessage(status = state.operationStatus)
                    // Both buttons take weight 1f, so they split the row width evenly whatever
                    // their label lengths.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            onClick = onPickClick
                        ) {
                            Text("选择 APK")
                        }
                        // Only installing is gated by installEnabled. The pick button stays
                        // active, so the user can replace the chosen file at any time.
                        Button(
                            modifier = Modifier.weight(1f),
                            onClick = onInstallClick,
                            enabled = state.installEnabled
                        ) {
                            Text("安装")
                        }
                    }
                }
            }

        }
    }
}

@Composable
private fun InstallStatusMessage(status: OperationStatus) {
    // Each status maps to at most one widget. A failure is shown as its text and suggestion joined
    // by a full-width colon, in the error color.
    when (status) {
        // Idle renders nothing, so the card shows no status line until an operation starts.
        OperationStatus.Idle -> Unit

        is OperationStatus.Running -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No progress value is passed, so the bar animates indeterminately while the running
            // text explains the step.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                text = status.text,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        is OperationStatus.Success -> Text(
            text = status.text,
            color = MaterialTheme.colorScheme.primary
        )

        is OperationStatus.Failed -> Text(
            text = "${status.text}：${status.suggestion}",
            color = MaterialTheme.colorScheme.error
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun InstallApkContentPreview() {
    // Dynamic color is turned off so the preview uses the theme's fixed palette rather than
    // wallpaper-derived colors.
    AdbManagerTheme(dynamicColor = false) {
        // A Running status is used here so the preview shows the progress bar and message together
        // with a selected file.
        InstallApkContent(
            bottomPadding = 16.dp,
            state = InstallApkUiState(
                selectedApk = SelectedApk("example_app.apk", "content://local/example.apk"),
                operationStatus = OperationStatus.Running("正在安装 APK"),
                adbState = AdbConnectionState.READY
            ),
            onBackClick = {},
            onPickClick = {},
            onInstallClick = {}
        )
    }
}
