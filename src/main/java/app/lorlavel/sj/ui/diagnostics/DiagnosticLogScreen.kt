/*
 * Shows the app's diagnostic log entries as a monospace list that recomposes whenever the log's
 * entries flow emits, with top-bar actions that copy every entry, joined by newlines, to the
 * clipboard or clear the log.
 */
package app.lorlavel.sj.ui.diagnostics

import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import app.lorlavel.sj.*
import app.lorlavel.sj.ui.components.*
import app.lorlavel.sj.ui.logs.*

/** 应用自身的 ADB 操作日志，最新的在最后。 */
@Composable
fun DiagnosticLogScreen(bottomPadding: Dp, onBack: () -> Unit) {
    val log = AppServices.diagnosticLog
    val entries by log.entries.collectAsState()
    ToolPage({ Text("诊断日志") }, bottomPadding, onBack, actions = {
        IconButton({ copyToClipboard(AppServices.context, entries.joinToString("\n")) }) { Icon(Icons.Outlined.ContentCopy, "复制日志") }
        IconButton(log::clear) { Icon(Icons.Outlined.DeleteSweep, "清空日志") }
    }) {
        // With no entries only this placeholder item is added, since the items call below then
        // adds nothing.
        if (entries.isEmpty()) item { EmptyState("暂无诊断日志", "连接或操作设备后会记录在这里。") }
        items(entries) { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
}
