/*
 * Immutable state for the local apps screen, where the visible list is derived from query.
 */
package app.lorlavel.sj.ui.localapps

import app.lorlavel.sj.localapps.LocalInstalledApp
import app.lorlavel.sj.model.OperationStatus

data class LocalAppsUiState(
    val query: String = "",
    val apps: List<LocalInstalledApp> = emptyList(),
    val loading: Boolean = false,
    val operationStatus: OperationStatus = OperationStatus.Idle,
) {
    /**
     * Recomputed on each read: the query is trimmed, a blank query keeps all apps, and otherwise
     * label or package name must contain it ignoring case, so " cam " matches "Camera".
     */
    val filteredApps: List<LocalInstalledApp>
        get() = query.trim().takeIf { it.isNotBlank() }?.let { needle ->
            apps.filter { it.label.contains(needle, ignoreCase = true) || it.packageName.contains(needle, ignoreCase = true) }
        } ?: apps
}
