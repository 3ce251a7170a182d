/*
 * Draws the online download page from OnlineDownloadUiState: OnlineDownloadScreen only collects
 * the view model's state and forwards its handlers, while OnlineDownloadContent is stateless, so
 * previews can render it with fixed states. Mode chips pick install or push, the target directory
 * field appears only for pushes, and a start or cancel button, a progress bar and the current
 * task's status follow.
 */
package app.lorlavel.sj.ui.download

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.*
import androidx.lifecycle.viewmodel.compose.viewModel
import app.lorlavel.sj.download.DownloadState
import app.lorlavel.sj.download.DownloadTask
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.theme.AppDimens

/** showProgress is true while a download (or the install/push after it) runs. */
data class OnlineDownloadUiState(
    val mode: OnlineDownloadMode = OnlineDownloadMode.InstallApk,
    val url: String = "",
    val targetDir: String = "/sdcard/Download/",
    val showProgress: Boolean = false,
    val task: DownloadTask? = null,
)

/** 在线下载页：下载 APK 安装到电视，或下载文件推送到电视目录。 */
@Composable
fun OnlineDownloadScreen(bottomPadding: Dp = 0.dp, onBack: () -> Unit, viewModel: OnlineDownloadViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.padding(bottom = bottomPadding)) {
        // Handlers are passed as function references, so the content depends only on plain
        // lambdas.
        OnlineDownloadContent(
            state, onBack, viewModel::onModeChange, viewModel::onUrlChange, viewModel::onTargetDirChange,
            viewModel::onStart, viewModel::onCancelDownload,
        )
    }
}

@Composable
fun OnlineDownloadContent(
    state: OnlineDownloadUiState,
    onBack: () -> Unit,
    onModeChange: (OnlineDownloadMode) -> Unit,
    onUrlChange: (String) -> Unit,
    onTargetDirChange: (String) -> Unit,
    onStart: () -> Unit,
    onCancelDownload: () -> Unit,
) {
    // All fixed texts, icons and button bodies are read from OnlineDownloadScreenSingletons.
    val parts = OnlineDownloadScreenSingletons
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AppTopBar(title = parts.title, navigationIcon = { IconButton(onBack, content = parts.backIcon) })
        Column(Modifier.padding(AppDimens.screenPadding), verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing)) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.compactGap)) {
                // One chip per mode in declaration order; the chip matching state.mode shows as
                // selected.
                OnlineDownloadMode.entries.forEach { mode ->
                    FilterChip(state.mode == mode, { onModeChange(mode) }, label = { Text(mode.label) })
                }
            }
            OutlinedTextField(
                state.url, onUrlChange, Modifier.fillMaxWidth(),
                label = parts.downloadLinkLabel, placeholder = parts.sampleUrlText, singleLine = true,
            )
            // Install mode hides this field, though targetDir keeps its value across mode
            // switches.
            if (state.mode == OnlineDownloadMode.PushFile) {
                OutlinedTextField(
                    state.targetDir, onTargetDirChange, Modifier.fillMaxWidth(),
                    label = parts.targetDirLabel, placeholder = parts.targetDirPath, singleLine = true,
                )
            }
            // While a task runs the only action offered is cancel, so a second start cannot be
            // issued from here.
            if (state.showProgress) {
                OutlinedButton(onCancelDownload, Modifier.fillMaxWidth(), content = parts.cancelButtonContent)
            } else {
                Button(onStart, Modifier.fillMaxWidth(), content = parts.startButtonContent)
            }
            val task = state.task
            if (state.showProgress) {
                // The bar is indeterminate unless the task is Downloading, which covers the
                // Transferring step; while Downloading it fills to task.progress, for example 0.56
                // fills 56%.
                if (task == null || task.state != DownloadState.Downloading) LinearProgressIndicator(Modifier.fillMaxWidth())
                else LinearProgressIndicator({ task.progress }, Modifier.fillMaxWidth())
            }
            // The task stays visible after it ends, so its final or validation-error text remains
            // until the next start.
            if (task != null) {
                Text(task.fileName, style = MaterialTheme.typography.titleMedium)
                Text(
                    task.statusText,
                    color = when (task.state) {
                        DownloadState.Failed -> MaterialTheme.colorScheme.error
                        DownloadState.Completed -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }
}

/**
 * Previews render through the stateless content with do-nothing handlers.
 */
@Preview(showBackground = true)
@Composable
private fun OnlineDownloadInstallPreview() = OnlineDownloadScreenSingletons.previewInstallApk()

@Preview(showBackground = true)
@Composable
private fun OnlineDownloadPushPreview() = OnlineDownloadScreenSingletons.previewPushFile()
