/*
 * Runs one shell command at a time on the TV through AdbRepository and keeps this session's
 * commands and outputs in memory. The text field writes into ShellUiState.command, and run trims
 * it and marks the status Running. run then calls repository.shell in viewModelScope. On success
 * it appends a ShellEntry, clears the field and returns to Idle; on failure it keeps the typed
 * command and shows the message and suggestion. History is stored oldest first and the screen
 * lists it newest first.
 */
package app.lorlavel.sj.ui.shell

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.automirrored.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.*
import androidx.lifecycle.viewmodel.compose.*
import app.lorlavel.sj.*
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.*
import app.lorlavel.sj.ui.components.*
import app.lorlavel.sj.ui.theme.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** 一条已执行的命令及其输出。 */
data class ShellEntry(val command: String, val output: String, val exitCode: Int)

data class ShellUiState(
    val command: String = "",
    val history: List<ShellEntry> = emptyList(),
    val status: OperationStatus = OperationStatus.Idle
)

class ShellViewModel(private val repository: AdbRepository = AppServices.adbRepository) : ViewModel() {
    private val state = MutableStateFlow(ShellUiState())
    val uiState = state.asStateFlow()

    fun onCommandChange(command: String) = state.update { it.copy(command = command) }

    fun run() {
        val command = state.value.command.trim()
        // The button is only disabled for blank text, so this Running check is what stops a second
        // tap from launching a parallel command.
        if (command.isEmpty() || state.value.status is OperationStatus.Running) return
        state.update { it.copy(status = OperationStatus.Running("执行中：$command")) }
        viewModelScope.launch {
            // A nonzero exit code still arrives as Success and is recorded; only Failure leaves
            // history unchanged and the command text in place for retry.
            when (val r = repository.shell(command)) {
                is AdbOperationResult.Success -> state.update {
                    // Trailing whitespace is cut, e.g. output "hi\n" is stored as "hi"; clearing
                    // command here is what disables the button until new text is typed.
                    it.copy(command = "", history = it.history + ShellEntry(command, r.data.output.trimEnd(), r.data.exitCode), status = OperationStatus.Idle)
                }
                is AdbOperationResult.Failure -> state.update { it.copy(status = OperationStatus.Failed(r.message, r.suggestion)) }
            }
        }
    }
}

/** 在电视上执行 shell 命令，本次会话的命令与输出保留在页面上（最新的在上）。 */
@Composable
fun ShellScreen(bottomPadding: Dp, onBack: () -> Unit, viewModel: ShellViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    ToolPage({ Text("Shell") }, bottomPadding, onBack) {
        item {
            OutlinedTextField(state.command, viewModel::onCommandChange, Modifier.fillMaxWidth(), label = { Text("命令") }, singleLine = true)
        }
        // enabled checks only for blank text, not for a running command.
        item { Button(viewModel::run, enabled = state.command.isNotBlank()) { Text("执行") } }
        item { StatusText(state.status) }
        // Reversed so the latest entry appears directly under the status line.
        items(state.history.asReversed()) { entry ->
            Column {
                Text("$ ${entry.command}", fontFamily = FontFamily.Monospace, color = primaryGreen)
                Text(entry.output, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                Text("退出码 ${entry.exitCode}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
