/*
 * Captures the device screen by running "screencap -p" through the repository's execOut. It
 * decodes the bytes into a Bitmap for display and can write the original bytes to the public
 * Pictures directory. ScreenshotViewModel keeps the raw bytes, the bitmap and the status in one
 * state. capture() replaces all three, while save() and failures change only the status. The
 * screen enables saving only once bytes exist.
 */
package app.lorlavel.sj.ui.screenshot

import android.graphics.*
import android.os.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.*
import androidx.lifecycle.viewmodel.compose.*
import app.lorlavel.sj.*
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.*
import app.lorlavel.sj.ui.components.*
import app.lorlavel.sj.ui.theme.*
import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** png 为截图的原始字节，保存时原样写入。 */
data class ScreenshotUiState(
    val png: ByteArray? = null,
    val bitmap: Bitmap? = null,
    val status: OperationStatus = OperationStatus.Idle
)

class ScreenshotViewModel(private val repository: AdbRepository = AppServices.adbRepository) : ViewModel() {
    private val state = MutableStateFlow(ScreenshotUiState())
    val uiState = state.asStateFlow()

    // Changes only the status, so any earlier png and bitmap stay shown.
    private fun setStatus(status: OperationStatus) =
        state.update { it.copy(status = status) }

    fun capture() {
        // The running status is set right away, before the coroutine starts.
        setStatus(OperationStatus.Running("截图中…"))
        viewModelScope.launch {
            // On failure only the status changes, so an earlier screenshot stays visible and can
            // still be saved.
            when (val r = repository.execOut("screencap -p")) {
                is AdbOperationResult.Failure -> setStatus(OperationStatus.Failed(r.message, r.suggestion))
                is AdbOperationResult.Success -> {
                    // decodeByteArray returns null when the bytes are not an image it can decode.
                    val bitmap = BitmapFactory.decodeByteArray(r.data, 0, r.data.size)
                    // If decoding fails, the whole state is reset, which drops any earlier
                    // screenshot and disables saving. If it succeeds, the bytes are stored
                    // unchanged next to the bitmap.
                    state.value = if (bitmap == null) ScreenshotUiState(status = OperationStatus.Failed("截图数据无法解析", "请确认设备支持 screencap"))
                    else ScreenshotUiState(r.data, bitmap, OperationStatus.Success("截图完成 ${bitmap.width}x${bitmap.height}"))
                }
            }
        }
    }

    fun save() {
        // Does nothing when no capture has been stored.
        val png = state.value.png ?: return
        viewModelScope.launch {
            // runCatching turns any exception from the directory or file work into a Failed
            // status. The error message is used when present.
            val status = runCatching {
                withContext(Dispatchers.IO) {
                    // mkdirs() creates the folder if it is missing. Its result is ignored.
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
                    // The file is named after the current time in milliseconds. apply returns the
                    // File, so its path can be reported.
                    File(dir, "screenshot_${System.currentTimeMillis()}.png").apply { writeBytes(png) }
                }
            }.fold({ OperationStatus.Success("已保存到 ${it.path}") }, { OperationStatus.Failed("保存失败", it.message ?: "请检查存储空间") })
            setStatus(status)
        }
    }
}

/** 截取电视画面，显示并保存到手机相册目录。 */
@Composable
fun ScreenshotScreen(bottomPadding: Dp, onBack: () -> Unit, viewModel: ScreenshotViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    ToolPage({ Text("截图") }, bottomPadding, onBack) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing)) {
                Button(viewModel::capture) { Text("截取屏幕") }
                // Enabled only while png is set, which is the same condition save() checks.
                OutlinedButton(viewModel::save, enabled = state.png != null) { Text("保存到相册") }
            }
        }
        item { StatusText(state.status) }
        // The image item appears only after a successful decode and is scaled to the list's width.
        state.bitmap?.let { bitmap ->
            item { Image(bitmap.asImageBitmap(), "电视截图", Modifier.fillMaxWidth()) }
        }
    }
}
