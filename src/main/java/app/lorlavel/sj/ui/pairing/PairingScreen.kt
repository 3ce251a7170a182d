/*
 * Collects a host, pairing port and six-digit code, checks them, and pairs through the ADB
 * repository. PairingViewModel keeps one PairingUiState in a MutableStateFlow. The change handlers
 * clean up input before storing it. pair() takes a snapshot, marks it running, then runs the
 * repository call in a coroutine and writes the result status back. PairingScreen collects that
 * state, fills in host and port from its arguments when they are given, and shows the fields, any
 * input error, the pair button and the status.
 */
package app.lorlavel.sj.ui.pairing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel

import app.lorlavel.sj.AppServices
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.repository.AdbRepository
import app.lorlavel.sj.ui.components.StatusText
import app.lorlavel.sj.ui.components.ToolPage
import app.lorlavel.sj.validation.NetworkInputValidator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class PairingUiState(
    val host: String = "",
    val port: String = "",
    val code: String = "",
    val pairing: Boolean = false,
    val status: OperationStatus = OperationStatus.Idle
) {
    /**
     * The host error is checked first, and the port error is shown only when the host passes, so
     * the user sees one message at a time.
     */
    val inputError: String? get() = NetworkInputValidator.ipv4Error(host) ?: NetworkInputValidator.portError(port)
    /**
     * Recomputed on each read. For example, code "12345" gives false whatever the host and port
     * are, because the length must be exactly 6.
     */
    val canPair: Boolean get() = !pairing && host.isNotEmpty() && port.isNotEmpty() && code.length == 6 && inputError == null
}

/** 无线调试配对：用电视上显示的 IP、配对端口和六位配对码配对。 */
class PairingViewModel(private val adbRepository: AdbRepository = AppServices.adbRepository) : ViewModel() {
    private val state = MutableStateFlow(PairingUiState())
    val uiState: StateFlow<PairingUiState> = state.asStateFlow()

    /**
     * Leading and trailing spaces are dropped before the host is validated.
     */
    fun onHostChanged(value: String) = state.update { it.copy(host = value.trim()) }
    /**
     * Keeps digits only, capped at five. For example, "37 a415x" becomes "37415".
     */
    fun onPortChanged(value: String) = state.update { it.copy(port = value.filter(Char::isDigit).take(5)) }
    /**
     * The length-6 check in canPair is met only once six digits have been entered.
     */
    fun onCodeChanged(value: String) = state.update { it.copy(code = value.filter(Char::isDigit).take(6)) }

    fun pair() {
        val current = state.value
        // This guard blocks a second call while one is running, because pairing is set to true on
        // the next line, before the coroutine starts.
        if (!current.canPair) return
        state.value = current.copy(pairing = true, status = OperationStatus.Running("正在与 ${current.host}:${current.port} 配对"))
        viewModelScope.launch {
            // toInt() cannot fail here: canPair required a non-empty port, and onPortChanged keeps
            // at most five digits. The call uses the snapshot, so edits made during pairing do not
            // change what is sent.
            val status = when (val result = adbRepository.pair(current.host, current.port.toInt(), current.code)) {
                is AdbOperationResult.Success -> OperationStatus.Success("配对成功：${result.data}")
                is AdbOperationResult.Failure -> OperationStatus.Failed(result.message, result.suggestion)
            }
            // update() builds on the latest state, so field edits made while the call ran are
            // kept.
            state.update { it.copy(pairing = false, status = status) }
        }
    }
}

@Composable
fun PairingScreen(
    bottomPadding: Dp,
    onBack: () -> Unit,
    initialHost: String,
    initialPairingPort: String,
    onPrefillConsumed: () -> Unit,
    viewModel: PairingViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on both arguments, so it runs again when either one changes. Blank values are skipped
    // so they don't wipe typed input, and onPrefillConsumed is called only when something was
    // applied.
    LaunchedEffect(initialHost, initialPairingPort) {
        if (initialHost.isNotBlank() || initialPairingPort.isNotBlank()) {
            if (initialHost.isNotBlank()) viewModel.onHostChanged(initialHost)
            if (initialPairingPort.isNotBlank()) viewModel.onPortChanged(initialPairingPort)
            onPrefillConsumed()
        }
    }
    // Each entry pairs a label, the current value and the handler that cleans up the text.
    val fields = listOf(
        Triple("IP 地址", state.host, viewModel::onHostChanged),
        Triple("配对端口", state.port, viewModel::onPortChanged),
        Triple("配对码", state.code, viewModel::onCodeChanged)
    )
    ToolPage({ Text("无线配对") }, bottomPadding, onBack) {
        item { Text("在电视的 开发者选项 > 无线调试 > 使用配对码配对设备 中查看") }
        fields.forEach { (label, value, onChange) ->
            item { OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true) }
        }
        // The error item is added to the list only when there is a message.
        state.inputError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // The button's enabled flag follows canPair, and pair() checks canPair again before
        // acting.
        item { Button(viewModel::pair, enabled = state.canPair) { Text("开始配对") } }
        item { StatusText(state.status) }
    }
}
