/*
 * Shows the TV's app list with a search field, filter chips, a status line, an action menu per app
 * and a confirmation dialog. AppsScreen only wires AppsViewModel's state and methods into
 * AppsContent, which draws everything from AppsUiState and changes none of it itself. Uninstall
 * and enable or disable go to the view model's ask methods. The dialog shown for s.pending calls
 * confirm or dismiss.
 */
package app.lorlavel.sj.ui.apps

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.lorlavel.sj.model.AppInfo
import app.lorlavel.sj.ui.apps.AppsScreenSingletons as S
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.components.StatusText
import app.lorlavel.sj.ui.theme.textGray

@Composable
fun AppsScreen(bottomPadding: Dp, onBack: () -> Unit) {
    val vm: AppsViewModel = viewModel()
    val state by vm.uiState.collectAsState()
    Box(Modifier.padding(bottom = bottomPadding)) {
        // Arguments are positional, so their order must match AppsContent's parameters; swapping
        // two of the same type still compiles.
        AppsContent(
            state, onBack, vm::setQuery, vm::setFilter, vm::refresh, vm::launch, vm::stop, vm::askSetEnabled, vm::export,
            vm::askUninstall, vm::confirm, vm::dismiss
        )
    }
}

@Composable
fun AppsContent(
    appsUiState: AppsUiState,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onFilterChange: (AppFilter) -> Unit,
    onRefresh: () -> Unit,
    onLaunchApp: (String) -> Unit,
    onStopApp: (String) -> Unit,
    onAppAction: (AppInfo, Boolean) -> Unit,
    onExportApp: (String) -> Unit,
    onUninstallApp: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val s = appsUiState
    // visibleApps is used as given; the query and filter are only passed back to the view model
    // here.
    val apps = s.visibleApps
    Column(Modifier.fillMaxSize()) {
        // Refreshing is disabled while a load runs.
        AppTopBar(
            title = S.title,
            navigationIcon = { IconButton(onBack, content = S.backIcon) },
            actions = { IconButton(onRefresh, enabled = !s.loading, content = S.refreshIcon) }
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            OutlinedTextField(s.query, onQueryChange, Modifier.fillMaxWidth(), label = S.searchLabel, placeholder = S.searchPlaceholder, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per AppFilter constant, selected when it equals the current filter.
                AppFilter.entries.forEach { f -> FilterChip(s.filter == f, { onFilterChange(f) }, { Text(f.label) }) }
            }
            StatusText(s.operation)
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (s.loading) item(content = S.loadingItem)
            // The empty item is held back during loading, so a first load shows only the loading
            // item.
            if (apps.isEmpty() && !s.loading) item(content = S.emptyItem)
            // packageName is the item key, so each package must appear only once in visibleApps.
            items(
                apps.size,
                lowered(IndexedItemKey({ (it as AppInfo).packageName }, apps)),
                IndexedItemContentType(NullItemKey, apps),
                lowered(IndexedItemContent(apps, onLaunchApp, onStopApp, onAppAction, onExportApp, onUninstallApp))
            )
        }
    }
    // The dialog appears whenever a pending action exists and goes away once the state drops it.
    s.pending?.let { p ->
        val verb = when (p) {
            is AppPendingAction.Uninstall -> "卸载"
            is AppPendingAction.SetEnabled -> if (p.enabled) "启用" else "停用"
        }
        // The warning is added only when disabling a system app; uninstalling and enabling get
        // none.
        val system = p is AppPendingAction.SetEnabled && p.isSystem && !p.enabled
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onConfirm, content = S.confirmButtonContent) },
            dismissButton = { TextButton(onDismiss, content = S.cancelButtonContent) },
            title = { Text("${verb}应用") },
            text = { Text("确定${verb} ${p.packageName}？" + if (system) "\n停用系统应用可能影响电视正常使用。" else "") }
        )
    }
}

/** One app: label, package, kind and state, and its operations in the 应用操作 menu. */
@Composable
fun AppItemCard(
    app: AppInfo,
    onLaunch: (String) -> Unit,
    onStop: (String) -> Unit,
    onSetEnabled: (AppInfo, Boolean) -> Unit,
    onExport: (String) -> Unit,
    onUninstall: (String) -> Unit
) {
    // Per-card menu state, remembered across recompositions and starting closed.
    var menu by remember { mutableStateOf(false) }
    val p = app.packageName
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(app.label, fontWeight = FontWeight.Bold)
                // The package line is hidden when the label already equals it.
                if (app.label != p) Text(p, style = MaterialTheme.typography.bodySmall, color = textGray)
                // A disabled system app reads 系统 · 已停用, and an enabled user app reads only 用户.
                Text((if (app.isSystem) "系统" else "用户") + if (app.enabled) "" else " · 已停用", style = MaterialTheme.typography.bodySmall, color = textGray)
            }
            Box {
                IconButton({ menu = true }, content = S.menuIcon)
                DropdownMenu(menu, { menu = false }) {
                    // Each entry closes the menu before running its action.
                    listOf(
                        Triple(S.launchLabel, S.launchIcon) { onLaunch(p) },
                        Triple(S.stopLabel, S.stopIcon) { onStop(p) },
                        Triple(S.exportLabel, S.exportIcon) { onExport(p) },
                        Triple(S.uninstallLabel, S.uninstallIcon) { onUninstall(p) }
                    ).forEach { (text, icon, action) -> DropdownMenuItem(text, { menu = false; action() }, leadingIcon = icon) }
                    // Passes the opposite of the current state, with a label naming what will
                    // happen.
                    DropdownMenuItem({ Text(if (app.enabled) "停用" else "启用") }, { menu = false; onSetEnabled(app, !app.enabled) })
                }
            }
        }
    }
}

/** Hands a hand-lowered list part to items(): a generic cast skips the arity check of a direct `as`. */
@Suppress("UNCHECKED_CAST")
private fun <T> lowered(f: Any): T = f as T

/**
 * Renders the content that S.previewContent supplies.
 */
@Preview(showBackground = true)
@Composable
private fun AppsContentPreview() = S.previewContent()
