/*
 * Browses a device folder over ADB and moves files between phone and device. FileTransferViewModel
 * lists a folder with ls -p and keeps path and entries together in one state flow; each action
 * runs through work, which shows a running status and then the action's final status. The screen
 * opens folders on tap, uploads a picked document into the current folder and pulls files into the
 * phone's public Download folder.
 */
package app.lorlavel.sj.ui.files

import android.content.*
import android.net.*
import android.os.*
import androidx.activity.compose.*
import androidx.activity.result.contract.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.*
import androidx.lifecycle.viewmodel.compose.*
import app.lorlavel.sj.*
import app.lorlavel.sj.data.*
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.*
import app.lorlavel.sj.ui.components.*
import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** entries 为 `ls -p` 的结果：文件夹以 / 结尾。 */
data class FileTransferUiState(
    val path: String = "/sdcard",
    val entries: List<String> = emptyList(),
    val status: OperationStatus = OperationStatus.Idle
)

class FileTransferViewModel(
    private val repository: AdbRepository = AppServices.adbRepository,
    private val context: Context = AppServices.context
) : ViewModel() {
    private val state = MutableStateFlow(FileTransferUiState())
    val uiState = state.asStateFlow()

    // The first listing starts when the view model is created, before any screen interaction.
    init { open(state.value.path) }

    fun open(path: String) = work("读取 $path") { list(path) }

    // /sdcard/Music goes to /sdcard; /sdcard gives an empty string, which becomes /.
    fun up() = open(state.value.path.substringBeforeLast('/').ifEmpty { "/" })

    // Trailing slashes are dropped on both sides: path /sdcard and entry Music/ give
    // /sdcard/Music, and path / with a.txt gives /a.txt.
    fun child(name: String) = state.value.path.trimEnd('/') + "/" + name.trimEnd('/')

    fun push(uri: Uri?) {
        uri ?: return
        work("上传中…") {
            val name = context.pickedDocumentName(uri, "file")
            // The picked document is copied into the cache under its display name, pushed from
            // there, then deleted whatever the result.
            val local = withContext(Dispatchers.IO) { context.copyPickedDocument(uri, File(context.cacheDir, name)) }
            val result = repository.push(local, child(name))
            local.delete()
            // After a successful push the folder is listed again; a failed relist is reported
            // instead of the upload success.
            when (result) {
                is AdbOperationResult.Success -> list(state.value.path).takeIf { it is OperationStatus.Failed }
                    ?: OperationStatus.Success("已上传 $name")
                is AdbOperationResult.Failure -> OperationStatus.Failed(result.message, result.suggestion)
            }
        }
    }

    fun pull(name: String) = work("下载 $name…") {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        when (val r = repository.pull(child(name), File(dir, name))) {
            is AdbOperationResult.Success -> OperationStatus.Success("已保存到 ${r.data.path}")
            is AdbOperationResult.Failure -> OperationStatus.Failed(r.message, r.suggestion)
        }
    }

    private suspend fun list(path: String): OperationStatus {
        // Each single quote is replaced by '\'' so the path stays one quoted shell word, for
        // example it's becomes 'it'\''s'.
        val r = repository.shell("ls -p '${path.replace("'", "'\\''")}'")
        return when {
            r is AdbOperationResult.Failure -> OperationStatus.Failed(r.message, r.suggestion)
            // A non-zero exit code fails with the command output as the suggestion.
            r is AdbOperationResult.Success && r.data.exitCode != 0 -> OperationStatus.Failed("无法读取 $path", r.data.output.trim())
            else -> {
                val entries = (r as AdbOperationResult.Success).data.output.lines().filter { it.isNotBlank() }
                // Path and entries change only on success, so a failed open keeps showing the
                // previous folder.
                state.update { it.copy(path = path, entries = entries) }
                OperationStatus.Success("$path：${entries.size} 项")
            }
        }
    }

    private fun work(running: String, block: suspend () -> OperationStatus) {
        state.update { it.copy(status = OperationStatus.Running(running)) }
        viewModelScope.launch {
            // Any exception from the block becomes a failed status, using its message when
            // present.
            val status = runCatching { block() }.getOrElse { OperationStatus.Failed(it.message ?: "操作失败", "请重试") }
            state.update { it.copy(status = status) }
        }
    }
}

/** 浏览电视文件夹，上传手机文件到当前文件夹，下载电视文件到手机 Download。 */
@Composable
fun FileTransferScreen(bottomPadding: Dp, onBack: () -> Unit, viewModel: FileTransferViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), viewModel::push)
    ToolPage({ Text("文件传输") }, bottomPadding, onBack, actions = {
        IconButton({ picker.launch(arrayOf("*/*")) }) { Icon(Icons.Outlined.Upload, "上传文件") }
    }) {
        item { Text(state.path) }
        item { StatusText(state.status) }
        // The root has no parent, so the button is hidden there.
        if (state.path != "/") item { OutlinedButton(viewModel::up) { Text("上一级") } }
        items(state.entries) { name ->
            if (name.endsWith("/")) {
                Text(name, Modifier.fillMaxWidth().clickable { viewModel.open(viewModel.child(name)) })
            } else Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f))
                IconButton({ viewModel.pull(name) }) { Icon(Icons.Outlined.Download, "下载 $name") }
            }
        }
    }
}
