/*
 * Shows the app at a given list index as a LocalAppCard and passes the install callback through
 * unchanged.
 */
package app.lorlavel.sj.ui.localapps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.lorlavel.sj.localapps.LocalInstalledApp
import app.lorlavel.sj.model.OperationStatus

class AppListItem(
    private val items: List<LocalInstalledApp>,
    private val uiState: LocalAppsUiState,
    private val onInstallClick: (LocalInstalledApp) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // Installing comes from the shared operation status, so every card shows it while any
        // operation is Running.
        LocalAppCard(
            app = app,
            installing = uiState.operationStatus is OperationStatus.Running,
            onInstallClick = onInstallClick,
        )
    }
}
