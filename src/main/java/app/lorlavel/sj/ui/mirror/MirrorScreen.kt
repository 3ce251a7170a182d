package app.lorlavel.sj.ui.mirror

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.data.AppSettingsStore
import app.lorlavel.sj.scrcpy.ScrcpyDeviceInfo
import app.lorlavel.sj.scrcpy.ScrcpySession
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.theme.AppDimens
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class MirrorUiState(val info: ScrcpyDeviceInfo? = null, val status: String = "正在启动镜像服务…")

class MirrorViewModel(
    settingsStore: AppSettingsStore = AppServices.settingsStore,
    private val session: ScrcpySession = ScrcpySession()
) : ViewModel(), SurfaceHolder.Callback {
    private val state = MutableStateFlow(MirrorUiState())
    val uiState: StateFlow<MirrorUiState> = state.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                session.run(settingsStore.settings.value.mirrorQuality.options) { state.value = MirrorUiState(it, "正在镜像") }
                state.update { it.copy(status = "视频流已结束") }
            } catch (e: Exception) {
                state.update { it.copy(status = "镜像失败：${e.message}，请确认已连接电视后重试") }
            }
        }
    }

    /** Stops the session off the main thread (closing the streams writes to the socket). */
    fun stop() {
        thread { session.close() }
    }

    override fun onCleared() = stop()

    override fun surfaceCreated(holder: SurfaceHolder) {
        session.surface = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        session.surface = null
    }
}

@Composable
fun MirrorScreen(onBack: () -> Unit, viewModel: MirrorViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize()) {
        AppTopBar(
            title = { Text("屏幕镜像") },
            navigationIcon = {
                IconButton(onClick = { viewModel.stop(); onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            }
        )
        Column(Modifier.padding(horizontal = AppDimens.screenPadding)) {
            state.info?.let {
                Text("设备：${it.name}")
                Text("编码：${codecName(it.codecId)}")
            }
            Text(state.status)
        }
        AndroidView({ SurfaceView(it).apply { holder.addCallback(viewModel) } }, Modifier.fillMaxWidth().weight(1f))
    }
}

/** scrcpy 的编码 id 是四个 ASCII 字符，如 0x68323634 即 "h264"。 */
private fun codecName(codecId: Int) = String(ByteBuffer.allocate(4).putInt(codecId).array(), Charsets.US_ASCII)
