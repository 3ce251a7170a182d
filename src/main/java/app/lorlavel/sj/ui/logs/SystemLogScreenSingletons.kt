/*
 * Keeps the system log screen's fixed UI pieces as composable lambdas on a single object: the top
 * bar title, the toolbar icons, the empty-list item, the keyword field label, and a preview.
 * Because each is a val on an object, every caller reuses one lambda instance instead of building
 * a new one on each recomposition. The preview draws SystemLogContent with two sample log lines
 * and empty callbacks.
 */
package app.lorlavel.sj.ui.logs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorlavel.sj.ui.components.EmptyState

/**
 * 系统日志页面中不依赖状态的界面片段及预览内容。
 */
internal object SystemLogScreenSingletons {
    // 顶栏标题与副标题
    val title: @Composable () -> Unit = {
        Column {
            // The main heading sits above a smaller, muted subtitle that uses onSurfaceVariant and
            // bodySmall.
            Text("系统日志")
            Text(
                "按需读取目标设备最近日志",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Its contentDescription gives screen
     * readers a label for an icon-only button.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }

    val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = "复制日志")
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteSweep, contentDescription = "清空日志")
    }

    /**
     * Like the other icons, it carries a contentDescription so the toolbar action is still
     * announced without visible text.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = "刷新日志")
    }

    // 日志列表为空时显示的条目
    val emptyLogsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("暂无日志", "点击右上角刷新读取最近日志。")
    }

    // 关键词过滤输入框的标签
    val keywordLabel: @Composable () -> Unit = {
        Text("关键词")
    }

    // 预览用的示例日志内容
    val previewContent: @Composable () -> Unit = {
        SystemLogContent(
            state = SystemLogUiState(
                lines = listOf(
                    "05-29 17:32:08.000 1234 1234 I ActivityTaskManager: Displayed com.example/.MainActivity",
                    "05-29 17:32:09.000 1234 1234 W PackageManager: Slow operation",
                ),
            ),
            onBack = {},
            onRefresh = {},
            onCopy = {},
            onClear = {},
            onCopyLine = {},
            onFilterChange = {},
            onToggleLevel = {},
        )
    }
}
