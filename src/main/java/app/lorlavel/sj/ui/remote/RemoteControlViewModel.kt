/*
 * Sends Android key events to a connected device through an ADB shell command and reports progress
 * as UI state. RemoteKey pairs each remote button label with its KeyEvent code, and
 * RemoteControlViewModel.press runs `input keyevent <code>` through the repository. Repository
 * failures and nonzero exit codes both become a Failed status whose detail text comes from
 * toRemoteInputSuggestion.
 */
package app.lorlavel.sj.ui.remote

import android.view.KeyEvent
import androidx.lifecycle.*
import app.lorlavel.sj.*
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

fun String.toRemoteInputSuggestion(): String {
    // Messages about INJECT_EVENTS get a fixed hint. Otherwise the first non-blank line is shown,
    // or a reconnect hint when every line is blank.
    return when {
        contains("INJECT_EVENTS", ignoreCase = true) ||
            contains("Injecting input events", ignoreCase = true) ->
            "目标设备禁止 ADB 按键控制，请检查开发者选项中的安全调试设置。"
        else -> lineSequence().firstOrNull { it.isNotBlank() } ?: "请确认目标设备仍保持连接。"
    }
}

/** 遥控按键及其 Android 键码。 */
enum class RemoteKey(val label: String, val keyCode: Int) {
    Home("主页", KeyEvent.KEYCODE_HOME), Back("返回", KeyEvent.KEYCODE_BACK), Menu("菜单", KeyEvent.KEYCODE_MENU),
    Up("上", KeyEvent.KEYCODE_DPAD_UP), Down("下", KeyEvent.KEYCODE_DPAD_DOWN), Left("左", KeyEvent.KEYCODE_DPAD_LEFT),
    Right("右", KeyEvent.KEYCODE_DPAD_RIGHT), Center("确定", KeyEvent.KEYCODE_DPAD_CENTER),
    VolumeUp("音量+", KeyEvent.KEYCODE_VOLUME_UP), VolumeDown("音量-", KeyEvent.KEYCODE_VOLUME_DOWN), Mute("静音", KeyEvent.KEYCODE_VOLUME_MUTE),
    PlayPause("播放/暂停", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), Previous("上一曲", KeyEvent.KEYCODE_MEDIA_PREVIOUS),
    Next("下一曲", KeyEvent.KEYCODE_MEDIA_NEXT), Power("电源键", KeyEvent.KEYCODE_POWER)
}

class RemoteControlViewModel(private val repository: AdbRepository = AppServices.adbRepository) : ViewModel() {
    private val state = MutableStateFlow(RemoteControlUiState())
    val uiState = state.asStateFlow()

    /** 发送 `input keyevent`；非零退出码或失败都经 toRemoteInputSuggestion 给出建议。 */
    fun press(key: RemoteKey) {
        // Set before launching, so Running shows at once. If presses overlap, the coroutine that
        // finishes last decides the final state.
        state.value = RemoteControlUiState(OperationStatus.Running("发送 ${key.label}…"))
        viewModelScope.launch {
            val r = repository.shell("input keyevent ${key.keyCode}")
            // Error text comes from the Failure message or from a nonzero exit's output, while
            // exit code 0 yields null and reports success.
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
