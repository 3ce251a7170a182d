/*
 * Holds the fixed composable pieces of the local apps screen as lambda values in one object: the
 * title, the icons, the search field texts, the list's loading and empty items, and the install
 * button body. Each field is built once, so every caller gets the same lambda instance. The
 * `previewContent` field draws `LocalAppsContent` with a fixed state of two sample apps and empty
 * callbacks.
 */
package app.lorlavel.sj.ui.localapps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.lorlavel.sj.localapps.LocalInstalledApp
import app.lorlavel.sj.ui.components.EmptyState

/**
 * Being `internal`, the object and its fields can only be reached from inside this module.
 */
internal object LocalAppsScreenSingletons {
    /**
     * The second text uses `onSurfaceVariant` and `bodySmall`, so it shows as a muted subtitle
     * under the main title.
     */
    internal val title: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("本机应用")
            Text(
                "导出单 APK 用户应用并安装到目标设备",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives
     * screen readers a label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回")
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, "刷新本机应用")
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text("搜索本机应用")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("输入应用名或包名")
    }

    /**
     * The `LazyItemScope` receiver lets this and `emptyItem` be passed straight in as lazy list
     * item content.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("暂无可显示应用", "没有读取到用户应用，或当前搜索没有结果。")
    }

    /**
     * The `RowScope` receiver fits a button's content slot. The icon has a null content
     * description because the text label beside it already names the action.
     */
    internal val installButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Android, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("安装")
    }

    // Preview content with sample apps and no-op callbacks.
    internal val previewContent: @Composable () -> Unit = {
        LocalAppsContent(
            uiState = LocalAppsUiState(
                apps = listOf(
                    LocalInstalledApp("com.example.player", "视频播放器", "/data/app/player/base.apk", "1.2.0", true, 18_500_000L),
                    LocalInstalledApp("com.example.split", "拆分应用", "/data/app/split/base.apk", "2.0.0", false, 0L),
                ),
            ),
            onRefresh = {},
            onBack = {},
            onQueryChange = {},
            onInstall = {},
        )
    }
}
