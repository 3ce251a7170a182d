package app.lorlavel.sj.ui.install

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.data.copyPickedDocument
import app.lorlavel.sj.data.pickedDocumentName
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.repository.AdbRepository
import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** 电视的 ADB 连接是否可用于安装。 */
enum class AdbConnectionState { DISCONNECTED, CONNECTING, READY }

data class SelectedApk(val name: String, val uriText: String)

data class InstallApkUiState(
    val selectedApk: SelectedApk? = null,
    val operationStatus: OperationStatus = OperationStatus.Idle,
    val adbState: AdbConnectionState = AdbConnectionState.DISCONNECTED,
) {
    val selectedName: String? get() = selectedApk?.name
    val selectedUriText: String? get() = selectedApk?.uriText

    /** A file is picked, the TV is ready and no install is running. */
    val installEnabled: Boolean
        get() = selectedApk != null && adbState == AdbConnectionState.READY && operationStatus !is OperationStatus.Running
}

/** 本地 APK 安装：把选中的文档复制到缓存，再安装到电视。 */
class InstallApkViewModel(
    private val adbRepository: AdbRepository = AppServices.adbRepository,
    private val context: Context = AppServices.context,
) : ViewModel() {
    private val state = MutableStateFlow(InstallApkUiState())
    val uiState: StateFlow<InstallApkUiState> = state.asStateFlow()

    init {
        viewModelScope.launch {
            adbRepository.activeConnectionState.collect { connection ->
                val adbState = when (connection) {
                    ConnectionState.Connected -> AdbConnectionState.READY
                    ConnectionState.Connecting -> AdbConnectionState.CONNECTING
                    ConnectionState.Disconnected -> AdbConnectionState.DISCONNECTED
                }
                state.update { it.copy(adbState = adbState) }
            }
        }
    }

    /** A cancelled picker (null) keeps the current choice. */
    fun onApkSelected(uri: Uri?) {
        uri ?: return
        val name = context.pickedDocumentName(uri, "app.apk")
        state.update { it.copy(selectedApk = SelectedApk(name, uri.toString()), operationStatus = OperationStatus.Idle) }
    }

    fun onInstallClick() {
        val apk = state.value.selectedApk
        if (apk == null || !state.value.installEnabled) return
        state.update { it.copy(operationStatus = OperationStatus.Running("正在安装 ${apk.name}")) }
        viewModelScope.launch {
            val result = try {
                val file = withContext(Dispatchers.IO) {
                    context.copyPickedDocument(Uri.parse(apk.uriText), File(context.cacheDir, "picked.apk"))
                }
                adbRepository.install(file)
            } catch (e: IOException) {
                AdbOperationResult.Failure("读取 APK 失败：${e.message}", "请重新选择文件")
            }
            val status = when (result) {
                is AdbOperationResult.Success -> OperationStatus.Success("${apk.name} 已安装到电视")
                is AdbOperationResult.Failure -> OperationStatus.Failed(result.message, result.suggestion)
            }
            state.update { it.copy(operationStatus = status) }
        }
    }
}
