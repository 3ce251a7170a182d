/*
 * Drives the new home screen: a four-character code is posted to the Lorlavel API, the returned
 * array becomes the app list, and the screen shows that list by category, five more items at a
 * time. A chosen app can be downloaded into a lorlavel folder under the public Downloads
 * directory. From there it can be installed on this phone through the system installer, or pushed
 * to a TV over ADB through AdbRepository. All screen state lives in one NewHomeUiState inside a
 * MutableStateFlow, which every handler replaces with a modified copy. A collector started at
 * construction mirrors the repository's connection state into it, and pushing to the TV is allowed
 * only while that state is Connected.
 */
package app.lorlavel.sj.ui.newhome

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.model.AppInfo
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.network.LorlavelApiClient
import app.lorlavel.sj.repository.AdbRepository
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewHomeViewModel(
    private val adbRepository: AdbRepository = AppServices.adbRepository
) : ViewModel() {

    /**
     * Single source of truth for the screen; handlers never mutate fields in place but swap in a
     * copy, so collectors of uiState see each change as a new value.
     */
    private val _uiState = MutableStateFlow(NewHomeUiState())
    val uiState: StateFlow<NewHomeUiState> = _uiState.asStateFlow()
    private val gson = Gson()

    init {
        // 监听 ADB 连接状态即时流，保证 UI 状态与真实连接同步
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime and uses update so the connection field is merged
            // atomically with whatever other handler changed the state meanwhile.
            adbRepository.activeConnectionState.collect { state ->
                _uiState.update { it.copy(connectionStatus = state) }
            }
        }
    }

    fun onCodeChanged(newCode: String) {
        // Clearing errorMessage on every keystroke hides a stale validation or server message as
        // soon as the user edits the code.
        _uiState.value = _uiState.value.copy(code = newCode, errorMessage = null)
    }

    fun onCategorySelected(category: String?) {
        // Paging restarts at five whenever the filter changes, so a new category never opens
        // scrolled deep into a list sized for the old one.
        _uiState.value = _uiState.value.copy(selectedCategory = category, displayCount = 5)
    }

    /**
     * Takes a state argument so loadMore can filter the same snapshot it then copies, instead of
     * reading the flow twice.
     */
    fun getFilteredApps(state: NewHomeUiState = _uiState.value): List<AppInfo> {
        if (state.selectedCategory == null) return state.appList
        // This sentinel label matches apps whose category is blank rather than apps literally
        // tagged with that text; any other non-null label needs an exact match.
        return if (state.selectedCategory == "未分类") {
            state.appList.filter { it.category.isBlank() }
        } else {
            state.appList.filter { it.category == state.selectedCategory }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        val filtered = getFilteredApps(state)
        // Grows the window only while items remain hidden; with 12 matching apps displayCount goes
        // 5, 10, 15 and then stops, because 15 is not below 12.
        if (state.displayCount < filtered.size) {
            _uiState.value = state.copy(displayCount = state.displayCount + 5)
        }
    }

    fun onOpenCodeClick() {
        val code = _uiState.value.code
        // Requires exactly four characters, each a letter or digit; Char.isLetterOrDigit also
        // accepts non-Latin letters, so the check is not limited to ASCII.
        if (code.length != 4 || !code.all { it.isLetterOrDigit() }) {
            _uiState.value = _uiState.value.copy(errorMessage = "口令必须是4位数字或字母")
            return
        }
        
        // isVerifying stays true until one of the three exits below sets it back to false:
        // success, a server refusal, or an exception.
        _uiState.value = _uiState.value.copy(isEmpty = false, isVerifying = true)
        
        viewModelScope.launch {
            try {
                val url = "${LorlavelApiClient.baseUrl}api.php?act=application_accept&app=10000"
                val body = "password=$code&zuhema=$code&is_download=false"
                val jsonStr = withContext(Dispatchers.IO) {
                    // The blocking HTTP call runs on the IO dispatcher, while JSON parsing and the
                    // state writes after it run back in viewModelScope's context.
                    LorlavelApiClient.post(url, body)
                }
                val rootObj = JsonParser.parseString(jsonStr).asJsonObject
                // Only a numeric code of exactly 200 counts as success; a missing code or any
                // other value falls through to the message branch.
                if (rootObj.has("code") && rootObj.get("code").asInt == 200) {
                    val msgArray = rootObj.getAsJsonArray("msg")
                    val items = msgArray.map { element ->
                        // JSON null fields count as absent, so they take the defaults below.
                        val obj = element.asJsonObject.apply { entrySet().removeIf { it.value.isJsonNull } }
                        AppInfo(
                            packageName = obj.get("pack")?.asString ?: "",
                            label = obj.get("name")?.asString ?: "",
                            isInstalled = false,
                            isHighlighted = true,
                            version = obj.get("version")?.asString ?: "",
                            size = obj.get("size")?.asString ?: "",
                            downloadUrl = obj.get("download")?.asString ?: "",
                            iconUrl = obj.get("icon")?.asString ?: "",
                            rating = obj.get("xing")?.asInt ?: 0,
                            category = obj.get("biaoqian")?.asString ?: obj.get("category")?.asString ?: "",
                            androidVersion = obj.get("android")?.asString ?: "",
                            downloadCount = obj.get("on_download_count")?.asString ?: "",
                            hitCount = obj.get("download_count")?.asString ?: "",
                            updateTime = obj.get("details")?.asString ?: "",
                            status = obj.get("status")?.asString ?: ""
                        )
                    }
                    // A successful load replaces the previous list entirely and resets the filter
                    // and paging; an empty array leaves isEmpty true.
                    _uiState.value = _uiState.value.copy(
                        appList = items,
                        isEmpty = items.isEmpty(),
                        selectedCategory = null,
                        displayCount = 5,
                        isVerifying = false
                    )
                } else {
                    // The server's msg is shown only when it is a JSON string; an array, object or
                    // number there produces the fixed hint instead.
                    val msg = if (rootObj.has("msg") && rootObj.get("msg").isJsonPrimitive && rootObj.get("msg").asJsonPrimitive.isString) {
                        rootObj.get("msg").asString
                    } else {
                        "请确认口令是否正确，或联系应用提供方获取最新口令。"
                    }
                    _uiState.value = _uiState.value.copy(
                        isEmpty = true,
                        errorMessage = msg,
                        isVerifying = false
                    )
                }
            } catch (e: Exception) {
                // Network failures, malformed JSON, a non-object root or a success response whose
                // msg is not an array all end here with an empty screen.
                _uiState.value = _uiState.value.copy(
                    isEmpty = true,
                    errorMessage = "网络请求失败: ${e.localizedMessage}",
                    isVerifying = false
                )
            }
        }
    }

    fun onDownloadClick(appInfo: AppInfo) {
        _uiState.value = _uiState.value.copy(
            downloadStatus = OperationStatus.Running("正在下载 ${appInfo.label}"),
            downloadProgress = 0,
            downloadedBytes = 0L,
            totalBytes = 0L
        )
        // A fresh download first resets progress and byte counts on the caller's thread, so no
        // leftover numbers from an earlier download are shown.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Create download directory in external storage Downloads
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val lorlavelDir = File(downloadsDir, "lorlavel")
                if (!lorlavelDir.exists()) {
                    lorlavelDir.mkdirs()
                }

                // Output file path: /Downloads/lorlavel/apkname.apk
                val outFile = File(lorlavelDir, "${appInfo.label}.apk")
                // The label is server data used as a file name; a label such as one containing
                // "../" resolves outside the lorlavel folder and is rejected before anything is
                // written.
                if (!outFile.canonicalPath.startsWith(lorlavelDir.canonicalPath + File.separator)) {
                    throw IllegalArgumentException("文件名无效: ${appInfo.label}")
                }

                // Skip the download if the file already exists
                if (outFile.exists()) {
                    // An existing file with the same label is treated as already downloaded
                    // without checking its size or version.
                    _uiState.value = _uiState.value.copy(
                        downloadStatus = OperationStatus.Success("已下载"),
                        downloadComplete = true,
                        downloadedFilePath = outFile.absolutePath,
                        downloadedFileName = "${appInfo.label}.apk"
                    )
                    return@launch
                }

                // Download file with progress
                Log.d("Download", "Downloading from: ${appInfo.downloadUrl} to ${outFile.absolutePath}")
                LorlavelApiClient.downloadFile(appInfo.downloadUrl, outFile) { downloaded, total ->
                    val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                    _uiState.update {
                        it.copy(
                            downloadStatus = OperationStatus.Running("正在下载"),
                            downloadProgress = percent,
                            downloadedBytes = downloaded,
                            totalBytes = total
                        )
                    }
                }

                _uiState.value = _uiState.value.copy(
                    downloadStatus = OperationStatus.Success("下载完成"),
                    downloadComplete = true,
                    downloadedFilePath = outFile.absolutePath,
                    downloadedFileName = "${appInfo.label}.apk"
                )
            } catch (e: Exception) {
                // The second Failed argument is left empty here; only the ADB push fills it with a
                // detail message.
                _uiState.value = _uiState.value.copy(
                    downloadStatus = OperationStatus.Failed("下载失败: ${e.localizedMessage}", ""),
                    downloadComplete = false
                )
            }
        }
    }

    fun onInstallOnDeviceClick(context: Context, apkPath: String) {
        // Clears the download-complete flag first, so the dialog closes whichever branch below is
        // taken.
        _uiState.value = _uiState.value.copy(
            downloadStatus = OperationStatus.Idle,
            downloadComplete = false
        )
        val apkFile = File(apkPath)
        if (!apkFile.exists()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "文件不存在: $apkPath",
                downloadComplete = false
            )
            return
        }

        // Check for unknown sources permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Since API 26 the app needs the per-app "install unknown apps" grant; without it the
            // settings page for this package opens and the user must start the install again after
            // granting.
            if (!context.packageManager.canRequestPackageInstalls()) {
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = android.net.Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                _uiState.value = _uiState.value.copy(
                    errorMessage = "请允许 ${context.applicationInfo.loadLabel(context.packageManager)} 安装未知应用",
                    downloadComplete = false
                )
                return
            }
        }

        try {
            // FileProvider.getUriForFile throws if no provider with this authority is configured,
            // and that exception is handled below.
            val fileProviderName = context.applicationContext.packageName + ".fileprovider"
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                fileProviderName,
                apkFile
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the package installer open the content URI that this app's
                // FileProvider exposes.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e("NewHomeViewModel", "Error installing APK: ${e.localizedMessage}", e)
            _uiState.value = _uiState.value.copy(
                errorMessage = "安装失败: ${e.localizedMessage}",
                downloadComplete = false
            )
        }
    }

    fun onPushToTvClick(apkPath: String) {
        // Without an ADB connection, show the connection dialog instead
        if (_uiState.value.connectionStatus != ConnectionState.Connected) {
            _uiState.value = _uiState.value.copy(showConnectionDialog = true)
            return
        }

        _uiState.value = _uiState.value.copy(
            downloadComplete = false
        )
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = _uiState.value.copy(
                pushStatus = OperationStatus.Running("正在推送到电视并安装")
            )
            try {
                val apkFile = File(apkPath)
                // Only Success and Failure change pushStatus; the repository call's own exceptions
                // are reported through the catch below.
                val result = adbRepository.install(apkFile)
                if (result is AdbOperationResult.Success) {
                    _uiState.value = _uiState.value.copy(
                        pushStatus = OperationStatus.Success("电视安装成功")
                    )
                } else if (result is AdbOperationResult.Failure) {
                    _uiState.value = _uiState.value.copy(
                        pushStatus = OperationStatus.Failed("电视安装失败: ${result.message}", result.message)
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    pushStatus = OperationStatus.Failed("电视安装失败: ${e.localizedMessage}", "")
                )
            }
        }
    }

    fun onConnectionDialogDismiss() {
        _uiState.value = _uiState.value.copy(showConnectionDialog = false)
    }

    fun onDeleteApkClick(apkPath: String) {
        _uiState.value = _uiState.value.copy(
            downloadStatus = OperationStatus.Idle,
            downloadComplete = false
        )
        val apkFile = File(apkPath)
        if (apkFile.exists()) {
            // Both outcomes, as well as a missing file, are reported through errorMessage, the
            // same field that carries real errors.
            val deleted = apkFile.delete()
            _uiState.value = _uiState.value.copy(
                errorMessage = if (deleted) "已删除文件: ${apkFile.name}" else "删除失败: ${apkFile.name}"
            )
        } else {
            _uiState.value = _uiState.value.copy(
                errorMessage = "文件不存在，无法删除: ${apkFile.name}"
            )
        }
    }

    fun onDownloadCompleteDialogDismiss() {
        // Clearing downloadedFilePath as well as the flag means the dialog cannot reopen for the
        // old file.
        _uiState.value = _uiState.value.copy(
            downloadedFilePath = null,
            downloadComplete = false
        )
    }

    fun onPushProgressDialogDismiss() {
        // Resetting to Idle is what closes the push progress dialog, whether the push succeeded or
        // failed.
        _uiState.value = _uiState.value.copy(
            pushStatus = OperationStatus.Idle
        )
    }
}
