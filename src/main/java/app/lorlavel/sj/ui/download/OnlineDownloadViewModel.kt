/*
 * Validates a link and target directory, then runs one download at a time in viewModelScope: the
 * file streams into the app cache and is then installed over ADB or pushed to a device path. Each
 * step rewrites the same DownloadTask through setTask, moving it from Downloading to Transferring
 * and then to Completed, Failed or Cancelled, and showProgress is derived from that state.
 */
package app.lorlavel.sj.ui.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.download.DownloadState
import app.lorlavel.sj.download.DownloadTask
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.repository.AdbRepository
import java.io.*
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** URL: http/https with a host; target directory: an absolute device path. */
internal fun validateDownload(url: String, targetDir: String): DownloadValidation {
    // A string the URI parser rejects becomes null and then fails the scheme check below, as do
    // ftp links and http links without a host.
    val uri = runCatching { URI(url.trim()) }.getOrNull()
    val urlError = when {
        url.isBlank() -> "请输入下载链接"
        uri?.scheme?.lowercase() !in setOf("http", "https") || uri?.host.isNullOrEmpty() -> "链接需以 http:// 或 https:// 开头"
        else -> null
    }
    val targetPathError = if (targetDir.trim().startsWith("/")) null else "目标目录需为绝对路径，如 /sdcard/Download/"
    return DownloadValidation(urlError, targetPathError, urlError == null && targetPathError == null)
}

/** 在线下载 ViewModel：下载到缓存（可取消），再安装到电视或推送到目标目录。 */
class OnlineDownloadViewModel(
    private val adbRepository: AdbRepository = AppServices.adbRepository,
    private val cacheDir: File = AppServices.context.cacheDir,
) : ViewModel() {
    private val state = MutableStateFlow(OnlineDownloadUiState())
    val uiState: StateFlow<OnlineDownloadUiState> = state.asStateFlow()
    private var job: Job? = null

    fun onModeChange(mode: OnlineDownloadMode) = state.update { it.copy(mode = mode) }
    fun onUrlChange(url: String) = state.update { it.copy(url = url) }
    fun onTargetDirChange(dir: String) = state.update { it.copy(targetDir = dir) }

    fun onStart() {
        val s = state.value
        if (s.showProgress) return
        val url = s.url.trim()
        // A link ending in /files/app.apk?v=2 gives app.apk; one ending in a slash gives an empty
        // name and falls back to download.bin.
        val name = url.substringBefore('?').substringAfterLast('/').ifBlank { "download.bin" }
        val install = s.mode == OnlineDownloadMode.InstallApk
        val file = File(cacheDir, "downloads/$name")
        // For a push, targetDir /sdcard/Download/ and name app.apk give /sdcard/Download/app.apk;
        // for an install the target is the cached file's path.
        val target = if (install) file.path else s.targetDir.trim().trimEnd('/') + "/" + name
        val check = validateDownload(url, s.targetDir)
        val error = listOfNotNull(check.urlError, check.targetPathError).joinToString("；")
        // The task starts as Failed carrying the joined messages, so invalid input leaves it
        // showing both; valid input is switched to Downloading at once.
        state.update { it.copy(task = DownloadTask(url, name, target, 0f, DownloadState.Failed, error)) }
        if (!check.valid) return
        setTask(DownloadState.Downloading, "正在连接")
        job = viewModelScope.launch {
            val result = try {
                download(url, file)
                setTask(DownloadState.Transferring, if (install) "正在安装到电视" else "正在推送到 $target", 1f)
                if (install) adbRepository.install(file) else adbRepository.push(file, target)
            } catch (e: IOException) {
                AdbOperationResult.Failure("下载失败：${e.message}", "请检查链接与网络后重试")
            } catch (e: CancellationException) {
                setTask(DownloadState.Cancelled, "已取消下载")
                throw e
            }
            when (result) {
                is AdbOperationResult.Success -> setTask(DownloadState.Completed, if (install) "已安装到电视" else "已推送到 $target")
                is AdbOperationResult.Failure -> setTask(DownloadState.Failed, "${result.message}：${result.suggestion}")
            }
        }
    }

    fun onCancelDownload() {
        job?.cancel()
    }

    /** Updates the current task; the progress shows while it downloads or transfers. */
    private fun setTask(taskState: DownloadState, text: String, progress: Float? = null) = state.update {
        // The non-null assertion holds because onStart creates the task before any call here.
        val task = it.task!!.copy(state = taskState, statusText = text, progress = progress ?: it.task.progress)
        it.copy(task = task, showProgress = taskState == DownloadState.Downloading || taskState == DownloadState.Transferring)
    }

    private suspend fun download(url: String, file: File) = withContext(Dispatchers.IO) {
        // Connect and read each time out after 15 seconds, raising an IOException that onStart
        // turns into a failure.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 15_000 }
        try {
            // A status outside 2xx, such as 404, ends as the failure text 下载失败：HTTP 404.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            // contentLengthLong is -1 when the server sends no length, in which case no percentage
            // updates are made.
            val total = connection.contentLengthLong
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        // Checked before each read so a cancel takes effect between 64 KB chunks.
                        ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // For 3,000,000 of 6,000,000 bytes this shows 已下载 50% and progress 0.5.
                        if (total > 0) setTask(DownloadState.Downloading, "已下载 ${done * 100 / total}%", done.toFloat() / total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
