/*
 * Holds the log screen's settings, raw logcat lines and status, and recomputes the visible lines
 * from them on every read.
 */
package app.lorlavel.sj.ui.logs

import app.lorlavel.sj.model.OperationStatus

data class SystemLogUiState(
    val lineLimit: Int = 300,
    val query: String = "",
    val level: String = LogLevelAll,
    val lines: List<String> = emptyList(),
    val loading: Boolean = false,
    val status: OperationStatus = OperationStatus.Idle
) {
    val filteredLogs: List<String>
        get() {
            val needle = query.trim()
            return lines.filter { line ->
                val levelOk = level == LogLevelAll || line.contains(" $level ") || line.contains("/$level")
                levelOk && (needle.isBlank() || line.contains(needle, ignoreCase = true))
            }
        }
}
