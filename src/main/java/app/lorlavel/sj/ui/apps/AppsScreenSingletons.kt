/*
 * Holds the apps screen's fixed composable pieces as values in one object: the top bar title, back
 * and refresh icons, search field label and placeholder, list loading and empty rows, dialog
 * button contents, and the label and icon pair for each action in an app's menu. Each value is
 * built once when the object is first used, so every use passes the same lambda instance. The
 * receiver types say where a piece fits: LazyItemScope ones are list item content and RowScope
 * ones are button content. A preview renders AppsContent with sample state.
 */
package app.lorlavel.sj.ui.apps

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
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.lorlavel.sj.model.AppInfo
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.ui.components.EmptyState

/**
 * Internal, so these values are visible only inside this module.
 */
internal object AppsScreenSingletons {

    /**
     * Stacks the title over a subtitle that uses the smaller bodySmall style and the muted
     * onSurfaceVariant color; Column's positional arguments here are the modifier, vertical
     * arrangement and horizontal alignment.
     */
    val title: @Composable () -> Unit = { Column(Modifier, Arrangement.Top, Alignment.Start) {
        Text("应用管理")
        Text("查看、启动、停止或卸载应用", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } }

    /**
     * Unlike the menu action icons, this icon and refreshIcon pass a content description, so a
     * screen reader announces them.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }

    val refreshIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "刷新应用列表") }

    val searchLabel: @Composable () -> Unit = { Text("搜索应用") }

    val searchPlaceholder: @Composable () -> Unit = { Text("输入包名或应用名") }

    /**
     * Fills the item's full width so the progress bar spans the list.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(Modifier.fillMaxWidth()) }

    val emptyItem: @Composable LazyItemScope.() -> Unit = { EmptyState("暂无应用", "连接设备并刷新后，应用会显示在这里。") }

    /**
     * Icon, 4dp gap, then text; the icon has a null description because the text names the action.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Outlined.Close, null)
        Spacer(Modifier.width(4.dp))
        Text("取消")
    }

    /**
     * Same layout as cancelButtonContent, with a check icon and the confirm text.
     */
    val confirmButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Outlined.Check, null)
        Spacer(Modifier.width(4.dp))
        Text("确认")
    }

    /**
     * Drawn at 18dp rather than the Icon default size.
     */
    val menuIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MoreVert, "应用操作", Modifier.size(18.dp)) }

    val launchLabel: @Composable () -> Unit = { Text("启动") }

    /**
     * The icon passes a null description because it is decorative; the label from launchLabel
     * already names the action, so a screen reader does not announce it twice.
     */
    val launchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.PlayArrow, null) }

    val stopLabel: @Composable () -> Unit = { Text("停止") }

    /**
     * Like launchIcon, the description is null because stopLabel names the action; exportIcon and
     * uninstallIcon follow the same rule.
     */
    val stopIcon: @Composable () -> Unit = { Icon(Icons.Outlined.StopCircle, null) }

    val exportLabel: @Composable () -> Unit = { Text("导出") }

    val exportIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Download, null) }

    val uninstallLabel: @Composable () -> Unit = { Text("卸载") }

    val uninstallIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, null) }

    // Sample content with fixed data and no-op callbacks
    val previewContent: @Composable () -> Unit = {
        AppsContent(
            appsUiState = AppsUiState(
                applications = listOf(
                    AppInfo("com.android.tv.settings", "settings", true),
                    AppInfo("com.example.player", "player", false)
                ),
                operation = OperationStatus.Success("已读取 2 个应用")
            ),
            onBack = {},
            onQueryChange = {},
            onFilterChange = {},
            onRefresh = {},
            onLaunchApp = {},
            onStopApp = {},
            onAppAction = { _, _ -> },
            onExportApp = {},
            onUninstallApp = {},
            onConfirm = {},
            onDismiss = {}
        )
    }
}
