package app.lorlavel.sj.ui.logs

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.tooling.preview.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.viewmodel.compose.*
import app.lorlavel.sj.ui.components.*
import app.lorlavel.sj.ui.theme.*
import app.lorlavel.sj.ui.logs.SystemLogScreenSingletons as S

@Composable
fun SystemLogScreen(bottomPadding: Dp, onBack: () -> Unit, viewModel: SystemLogViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    SystemLogContent(
        state, onBack, viewModel::refresh, viewModel::copyAll, viewModel::clear, viewModel::copy,
        viewModel::setQuery, viewModel::toggleLevel, viewModel::setLineLimit, bottomPadding
    )
}

/** 点击某行日志即复制该行。 */
@Composable
fun SystemLogContent(
    state: SystemLogUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCopy: () -> Unit,
    onClear: () -> Unit,
    onCopyLine: (String) -> Unit,
    onFilterChange: (String) -> Unit,
    onToggleLevel: (String) -> Unit,
    onLineLimitChange: (Int) -> Unit = {},
    bottomPadding: Dp = 0.dp
) {
    ToolPage(S.title, bottomPadding, onBack, S.backIcon, actions = {
        IconButton(onRefresh, enabled = !state.loading, content = S.refreshIcon)
        IconButton(onCopy, content = S.copyIcon)
        IconButton(onClear, content = S.clearIcon)
    }) {
        item {
            OutlinedTextField(state.query, onFilterChange, Modifier.fillMaxWidth(), label = S.keywordLabel, singleLine = true)
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AppDimens.compactGap)) {
                LogLevels.forEach { FilterChip(state.level == it, { onToggleLevel(it) }, { Text(it) }) }
                LogLineLimits.forEach { FilterChip(state.lineLimit == it, { onLineLimitChange(it) }, { Text("$it 行") }) }
            }
        }
        item { StatusText(state.status) }
        val logs = state.filteredLogs
        if (logs.isEmpty()) item(content = S.emptyLogsItem)
        items(logs) { line ->
            Text(
                line, Modifier.fillMaxWidth().clickable { onCopyLine(line) },
                fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Preview
@Composable
private fun SystemLogPreview() = S.previewContent()
