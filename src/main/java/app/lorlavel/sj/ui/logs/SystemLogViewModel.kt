/*
 * Reads the device's logcat through the repository's shell command and publishes everything as one
 * state flow for the log screen. Each action updates that flow with copy(); loads and clears run
 * in viewModelScope and write back either lines with a success status or a failure message. Text
 * and level filtering are not done here but in the state's derived list.
 */
package app.lorlavel.sj.ui.logs

import android.content.*
import androidx.lifecycle.*
import app.lorlavel.sj.*
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

const val LogLevelAll = "全部"

val LogLineLimits = listOf(100, 300, 1_000)

val LogLevels = listOf(LogLevelAll, "E", "W", "I")

/** 把文本放到系统剪贴板。 */
internal fun copyToClipboard(context: Context, text: String) =
    context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("log", text))

class SystemLogViewModel(
    private val repository: AdbRepository = AppServices.adbRepository,
    private val context: Context = AppServices.context
) : ViewModel() {
    private val state = MutableStateFlow(SystemLogUiState())
    val uiState = state.asStateFlow()

    init { refresh() }

    /** 读取最近 lineLimit 行 logcat。 */
    fun refresh() {
        // Ignores calls while a load is running, so a setLineLimit made then does not start a
        // second read.
        if (state.value.loading) return
        state.update { it.copy(loading = true, status = OperationStatus.Running("读取日志…")) }
        viewModelScope.launch {
            // -d dumps the buffer and exits, and -t keeps only the newest lines, 300 by default.
            val r = repository.shell("logcat -d -t ${state.value.lineLimit}")
            state.update {
                when (r) {
                    is AdbOperationResult.Success -> {
                        // Blank lines are dropped, so the reported count can be below the limit.
                        val lines = r.data.output.lines().filter { line -> line.isNotBlank() }
                        it.copy(loading = false, lines = lines, status = OperationStatus.Success("已读取 ${lines.size} 行"))
                    }
                    is AdbOperationResult.Failure -> it.copy(loading = false, status = OperationStatus.Failed(r.message, r.suggestion))
                }
            }
        }
    }

    fun setLineLimit(limit: Int) {
        state.update { it.copy(lineLimit = limit) }
        refresh()
    }

    fun setQuery(query: String) = state.update { it.copy(query = query) }

    /** 再点一次已选中的级别即取消过滤。 */
    fun toggleLevel(level: String) = state.update { it.copy(level = if (it.level == level) LogLevelAll else level) }

    // Only the currently filtered lines are copied, joined with newlines.
    fun copyAll() = copy(state.value.filteredLogs.joinToString("\n"))

    fun copy(text: String) {
        copyToClipboard(context, text)
        state.update { it.copy(status = OperationStatus.Success("已复制到剪贴板")) }
    }

    /** 清空电视上的日志缓冲区和页面上的日志。 */
    fun clear() {
        viewModelScope.launch {
            val r = repository.shell("logcat -c")
            state.update {
                // The page keeps its lines when clearing the device buffer fails.
                if (r is AdbOperationResult.Failure) it.copy(status = OperationStatus.Failed(r.message, r.suggestion))
                else it.copy(lines = emptyList(), status = OperationStatus.Success("日志已清空"))
            }
        }
    }
}
