package app.lorlavel.sj.ui.localapps

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.*
import androidx.lifecycle.viewmodel.compose.viewModel
import app.lorlavel.sj.localapps.LocalInstalledApp
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.theme.AppDimens

private val singletons = LocalAppsScreenSingletons

/** 本机应用页：列出手机上的用户应用，单 APK 的可安装到电视。 */
@Composable
fun LocalAppsScreen(bottomPadding: Dp = 0.dp, onBack: () -> Unit, viewModel: LocalAppsViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    Box(Modifier.padding(bottom = bottomPadding)) {
        LocalAppsContent(uiState, viewModel::refresh, onBack, viewModel::onQueryChange, viewModel::install)
    }
}

@Composable
fun LocalAppsContent(
    uiState: LocalAppsUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onInstall: (LocalInstalledApp) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        AppTopBar(
            title = singletons.title,
            navigationIcon = { IconButton(onBack, content = singletons.backIcon) },
            actions = { IconButton(onRefresh, content = singletons.refreshIcon) },
        )
        OutlinedTextField(
            uiState.query,
            onQueryChange,
            Modifier.fillMaxWidth().padding(horizontal = AppDimens.screenPadding),
            label = singletons.searchLabel,
            placeholder = singletons.searchPlaceholder,
            singleLine = true,
        )
        val status = uiState.operationStatus
        val statusText = when (status) {
            OperationStatus.Idle -> null
            is OperationStatus.Running -> status.text
            is OperationStatus.Success -> status.text
            is OperationStatus.Failed -> "${status.text}：${status.suggestion}"
        }
        if (statusText != null) Text(
            statusText,
            Modifier.padding(horizontal = AppDimens.screenPadding, vertical = 6.dp),
            color = if (status is OperationStatus.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        val apps = uiState.filteredApps
        val row = AppListItem(apps, uiState, onInstall)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(AppDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        ) {
            if (uiState.loading) item(content = singletons.loadingItem)
            else if (apps.isEmpty()) item(content = singletons.emptyItem)
            items(apps.size, ItemKeyAt(LocalInstalledApp::packageName, apps), ContentTypeAt(NoContentType, apps)) { row(this, it) }
        }
    }
}

@Composable
fun LocalAppCard(app: LocalInstalledApp, installing: Boolean, onInstallClick: (LocalInstalledApp) -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppDimens.cardRadius)) {
        Row(
            Modifier.padding(AppDimens.cardPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        ) {
            val icon = remember(app.iconPath) { decodeLocalAppIcon(app) }
            if (icon != null) Image(icon, null, Modifier.size(40.dp)) else Icon(Icons.Outlined.Android, null, Modifier.size(40.dp))
            Column(Modifier.weight(1f)) {
                Text(app.label, style = MaterialTheme.typography.titleMedium)
                Text(app.packageName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    if (app.installable) "${app.versionName} · %.1f MB".format(app.sizeBytes / 1_048_576.0)
                    else "${app.versionName} · 拆分 APK，无法安装",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button({ onInstallClick(app) }, enabled = app.installable && !installing, content = singletons.installButtonContent)
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun LocalAppsContentPreview() = singletons.previewContent()
