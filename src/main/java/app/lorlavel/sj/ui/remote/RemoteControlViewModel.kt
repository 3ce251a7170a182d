package app.lorlavel.sj.ui.remote

import androidx.lifecycle.*
import app.lorlavel.sj.*
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.text.contains
import kotlin.text.lineSequence

fun String.toRemoteInputSuggestion(): String {
    val trimmed = this
    return when {
        // Input-permission errors get a fixed hint; otherwise the first non-blank line, or a
        // connection hint.
        trimmed.contains("INJECT_EVENTS", ignoreCase = true) ||
            trimmed.contains("Injecting input events", ignoreCase = true) ->
            "目标设备禁止 ADB 按键控制，请检查开发者选项中的安全调试设置。"
        else -> trimmed.lineSequence().firstOrNull { it.isNotBlank() } ?: "请确认目标设备仍保持连接。"
    }
}

/** 遥控按键及其 Android 键码。 */
enum class RemoteKey(val label: String, val keyCode: Int) {
    Home("主页", 3), Back("返回", 4), Menu("菜单", 82),
    Up("上", 19), Down("下", 20), Left("左", 21), Right("右", 22), Center("确定", 23),
    VolumeUp("音量+", 24), VolumeDown("音量-", 25), Mute("静音", 164),
    PlayPause("播放/暂停", 85), Previous("上一曲", 88), Next("下一曲", 87),
    Power("电源键", 26)
}

class RemoteControlViewModel(private val repository: AdbRepository = AppServices.adbRepository) : ViewModel() {
    private val state = MutableStateFlow(RemoteControlUiState())
    val uiState = state.asStateFlow()

    /** 发送 `input keyevent`；非零退出码或失败都经 toRemoteInputSuggestion 给出建议。 */
    fun press(key: RemoteKey) {
        state.value = RemoteControlUiState(OperationStatus.Running("发送 ${key.label}…"))
        viewModelScope.launch {
            val r = repository.shell("input keyevent ${key.keyCode}")
            val error = when {
                r is AdbOperationResult.Failure -> r.message
                (r as AdbOperationResult.Success).data.exitCode != 0 -> r.data.output
                else -> null
            }
            state.value = RemoteControlUiState(
                if (error == null) OperationStatus.Success("已发送 ${key.label}")
                else OperationStatus.Failed("${key.label} 发送失败", error.toRemoteInputSuggestion())
            )
        }
    }
}
