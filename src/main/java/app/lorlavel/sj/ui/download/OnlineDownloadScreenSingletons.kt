/*
 * Holds the fixed texts, icons and button bodies of the online download page as private
 * composables, each exposed through a val of OnlineDownloadScreenSingletons that
 * OnlineDownloadContent passes into a slot. Two further vals render OnlineDownloadContent with
 * fixed states for the previews: an install in progress with no task yet, and a push at 56%.
 */
package app.lorlavel.sj.ui.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lorlavel.sj.download.DownloadState
import app.lorlavel.sj.download.DownloadTask

/**
 * 在线下载页标题与说明。
 */
@Composable
private fun OnlineDownloadTitle() {
    // Top-aligned and start-aligned, the heading sits above a one-line explanation.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("在线下载")
        // The smaller style and muted color set the explanation apart from the title.
        Text(
            text = "下载 APK 安装，或下载文件后推送到设备",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * 返回图标。
 */
@Composable
private fun OnlineDownloadBackIcon() {
    // Unlike the button icons, this one has no text beside it, so its description is the only
    // label.
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
}

/**
 * 下载链接字段标题。
 */
@Composable
private fun DownloadLinkLabel() {
    // Label slot of the URL field.
    Text("下载链接")
}

/**
 * 示例下载链接文本。
 */
@Composable
private fun SampleUrlPlaceholder() {
    // A text field shows its placeholder only while empty, so this disappears once a link is
    // typed.
    Text("https://example.com/app.apk")
}

/**
 * 设备目标目录字段标题。
 */
@Composable
private fun TargetDirectoryLabel() {
    // Label of the target-directory field, which appears only in push mode.
    Text("设备目标目录")
}

/**
 * 默认目标目录文本。
 */
@Composable
private fun TargetDirectoryPlaceholder() {
    // Matches the default targetDir in OnlineDownloadUiState.
    Text("/sdcard/Download/")
}

/**
 * 开始下载按钮内容。
 */
@Composable
private fun RowScope.StartDownloadButtonContent() {
    // The icon's contentDescription is null because the "开始" label next to it already names the
    // action; the same holds for the cancel icon.
    Icon(Icons.Outlined.Download, contentDescription = null)
    // A 6 dp gap separates icon and label; the cancel button uses the same spacing.
    Spacer(Modifier.width(6.dp))
    Text("开始")
}

/**
 * 取消下载按钮内容。
 */
@Composable
private fun RowScope.CancelDownloadButtonContent() {
    // Same layout as the start button, with a cancel icon and label.
    Icon(Icons.Outlined.Cancel, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("取消")
}

/**
 * Each val in this object is built once, so callers get the same lambda instance on every
 * recomposition instead of a new one per call.
 */
object OnlineDownloadScreenSingletons {
    /**
     * Passed to AppTopBar as its title slot.
     */
    internal val title: @Composable () -> Unit = {
        OnlineDownloadTitle()
    }

    /**
     * Content of the top bar's back IconButton.
     */
    internal val backIcon: @Composable () -> Unit = {
        OnlineDownloadBackIcon()
    }

    internal val downloadLinkLabel: @Composable () -> Unit = {
        DownloadLinkLabel()
    }

    internal val sampleUrlText: @Composable () -> Unit = {
        SampleUrlPlaceholder()
    }

    internal val targetDirLabel: @Composable () -> Unit = {
        TargetDirectoryLabel()
    }

    internal val targetDirPath: @Composable () -> Unit = {
        TargetDirectoryPlaceholder()
    }

    /**
     * RowScope receivers match the content type of Button and OutlinedButton, which lay their
     * content out in a row.
     */
    internal val startButtonContent: @Composable RowScope.() -> Unit = {
        StartDownloadButtonContent()
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        CancelDownloadButtonContent()
    }

    /**
     * The callbacks do nothing because these lambdas only render fixed states.
     */
    internal val previewInstallApk: @Composable () -> Unit = {
        OnlineDownloadContent(
            state = OnlineDownloadUiState(
                mode = OnlineDownloadMode.InstallApk,
                url = "https://example.com/app.apk",
                showProgress = true,
            ),
            onBack = {},
            onModeChange = {},
            onUrlChange = {},
            onTargetDirChange = {},
            onStart = {},
            onCancelDownload = {},
        )
    }

    /**
     * The task here is Downloading with progress 0.56, so the bar is determinate and the text
     * reads 已下载 56%; the install preview has no task, so its bar is indeterminate and no status
     * shows.
     */
    internal val previewPushFile: @Composable () -> Unit = {
        OnlineDownloadContent(
            state = OnlineDownloadUiState(
                mode = OnlineDownloadMode.PushFile,
                url = "https://example.com/config.json",
                targetDir = "/sdcard/Download/",
                showProgress = true,
                task = DownloadTask(
                    url = "https://example.com/config.json",
                    fileName = "config.json",
                    targetPath = "/sdcard/Download/config.json",
                    progress = 0.56f,
                    state = DownloadState.Downloading,
                    statusText = "已下载 56%",
                ),
            ),
            onBack = {},
            onModeChange = {},
            onUrlChange = {},
            onTargetDirChange = {},
            onStart = {},
            onCancelDownload = {},
        )
    }
}
