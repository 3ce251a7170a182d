/*
 * Keeps a bounded list of timestamped messages in a StateFlow for the UI to collect.
 */
package app.lorlavel.sj.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 应用自身的 ADB 操作诊断日志，最新的在最后。 */
class DiagnosticLog(private val maxEntries: Int = 500) {
    private val state = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = state.asStateFlow()

    fun add(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // update retries on contention, so concurrent adds all land; once the list holds
        // maxEntries, each add drops the oldest.
        state.update { (it + "$time $message").takeLast(maxEntries) }
    }

    fun clear() {
        state.value = emptyList()
    }
}
