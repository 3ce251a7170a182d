package app.lorlavel.sj.ui.remote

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
