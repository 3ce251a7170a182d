/*
 * Tracks the current device and its connection state from the repository, reads device details
 * from the TV, and runs the connect, pair, authorize, forget and disconnect actions. Each action
 * goes through run, which shows a Running status at once, does its work on the IO dispatcher and
 * writes the resulting status into refreshStatus. withDevice uses the repository's current device,
 * while withInput checks a host and port typed in the dialog. Device info is refreshed
 * automatically each time the connection becomes Connected.
 */
package app.lorlavel.sj.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.lorlavel.sj.AppServices
import app.lorlavel.sj.data.AppSettingsStore
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.AdbRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * 设备详情 ViewModel：当前设备、从电视读取的设备信息，以及各项连接操作（结果写入 refreshStatus）。
 */
class DeviceViewModel(
    private val repo: AdbRepository = AppServices.adbRepository,
    private val settingsStore: AppSettingsStore = AppServices.settingsStore
) : ViewModel() {

    private val state = MutableStateFlow(DeviceUiState())
    val uiState: StateFlow<DeviceUiState> = state.asStateFlow()

    /** Last host paired with, offered again when verifying the pairing. */
    private var pairedHost = ""

    /**
     * Keeps deviceName and connectionState in step with the repository for the whole lifetime of
     * the view model.
     */
    init {
        viewModelScope.launch {
            // The old connection state is read before the update, so refreshInfo runs only when
            // the state changes into Connected, not on every emission while it stays connected.
            combine(repo.currentDevice, repo.activeConnectionState, ::Pair).collect { (device, connection) ->
                val was = state.value.connectionState
                // With no current device, the name falls back to DeviceUiState's default.
                state.update { it.copy(deviceName = device?.endpoint ?: DeviceUiState().deviceName, connectionState = connection) }
                if (connection == ConnectionState.Connected && was != ConnectionState.Connected) refreshInfo()
            }
        }
    }

    /**
     * Read from settings each time it is accessed, never cached.
     */
    val defaultPort: Int get() = settingsStore.settings.value.defaultPort

    /** Host to prefill: the current device's, else the last paired one. */
    val host: String get() = repo.currentDevice.value?.host ?: pairedHost

    fun toggleInfo() = state.update { it.copy(infoExpanded = !it.infoExpanded) }

    /** Reads getprop values, wm size and dumpsys battery from the TV. */
    fun refreshInfo() = run("正在读取设备信息") {
        // Raises the refreshing flag; both the failure path and the success path clear it again.
        state.update { it.copy(refreshing = true) }
        // Runs the commands in InfoCommands order, so outs[i] is the output of command i.
        val outs = InfoCommands.map { cmd ->
            when (val r = repo.shell(cmd)) {
                is AdbOperationResult.Success -> r.data.output.trim()
                is AdbOperationResult.Failure -> {
                    state.update { it.copy(refreshing = false) }
                    // The first failed command ends the refresh. The empty text is never shown,
                    // because a Failure always becomes Failed.
                    return@run r.status("")
                }
            }
        }
        // outs[6] is the dumpsys battery output. The line starting with level: gives, for example,
        // 85, shown as "85%". With no such line, the value is 未知.
        val level = outs[6].lines().firstOrNull { it.trim().startsWith("level:") }?.substringAfter(":")?.trim()
        // wm size prints something like "Physical size: 1920x1080"; the part after the last ": "
        // becomes "1920 x 1080".
        val info = DeviceInfo(outs[0], outs[1], outs[2], outs[3], outs[4], outs[5].substringAfterLast(": ").replace("x", " x "), level?.let { "$it%" } ?: "未知")
        state.update { it.copy(info = info, refreshing = false) }
        OperationStatus.Success("设备信息已更新")
    }

    /**
     * Fails with 未选择设备 when there is no current device (see withDevice).
     */
    fun connectCurrent() = withDevice("正在连接") { h, p -> repo.connect(h, p).status("已连接 $h:$p") }

    /** Connects again so the TV asks to allow this phone's debugging key. */
    fun authorize() = withDevice("请在电视上允许 USB 调试授权…") { h, p -> repo.connect(h, p).status("已授权 $h:$p") }

    fun forget() = withDevice("正在忘记设备") { h, p -> repo.forget(h, p).status("已忘记 $h:$p") }

    fun connect(host: String, port: String) = withInput(host, port, "正在连接") { h, p -> repo.connect(h, p).status("已连接 $h:$p") }

    /**
     * pairedHost is set before the pairing result is known, so it is kept even when pairing fails.
     */
    fun pair(host: String, port: String, code: String) = withInput(host, port, "正在配对") { h, p ->
        pairedHost = h
        repo.pair(h, p, code.trim()).status("配对成功，可验证配对")
    }

    /** A pairing holds when the TV then accepts the connection. */
    fun verifyPairing(host: String, port: String) = withInput(host, port, "正在验证配对") { h, p -> repo.connect(h, p).status("配对有效，已连接 $h:$p") }

    /**
     * A successful echo shows that the shell round trip works.
     */
    fun verifyConnection() = run("正在验证连接") { repo.shell("echo ok").status("连接正常") }

    fun disconnect() = run("正在断开") { repo.disconnect().status("已断开") }

    private fun withDevice(running: String, block: suspend (String, Int) -> OperationStatus) = run(running) {
        // Without a current device, the block never runs.
        val d = repo.currentDevice.value ?: return@run OperationStatus.Failed("未选择设备", "请先通过网络连接输入电视地址")
        block(d.host, d.port)
    }

    private fun withInput(host: String, port: String, running: String, block: suspend (String, Int) -> OperationStatus) = run(running) {
        // Surrounding spaces are allowed: " 5555 " becomes 5555, while "0", "70000" or "abc" fail
        // the check below.
        val p = port.trim().toIntOrNull()
        if (host.isBlank() || p == null || p !in 1..65535) OperationStatus.Failed("地址或端口无效", "请输入电视的 IP 地址和 1-65535 之间的端口")
        else block(host.trim(), p)
    }

    /**
     * Sets Running synchronously, then replaces it with the block's status once the coroutine
     * finishes.
     */
    private fun run(running: String, block: suspend () -> OperationStatus) {
        state.update { it.copy(refreshStatus = OperationStatus.Running(running)) }
        viewModelScope.launch(Dispatchers.IO) {
            val s = block()
            state.update { it.copy(refreshStatus = s) }
        }
    }

    /**
     * ok is used only on success. A failure keeps the repository's message and suggestion.
     */
    private fun AdbOperationResult<*>.status(ok: String): OperationStatus = when (this) {
        is AdbOperationResult.Success -> OperationStatus.Success(ok)
        is AdbOperationResult.Failure -> OperationStatus.Failed(message, suggestion)
    }
}

/**
 * refreshInfo reads these by position (0 to 6), so reordering them changes which DeviceInfo field
 * each output fills.
 */
private val InfoCommands = listOf(
    "getprop ro.product.manufacturer", "getprop ro.product.model", "getprop ro.build.version.release",
    "getprop ro.build.version.sdk", "getprop ro.product.cpu.abi", "wm size", "dumpsys battery"
)
