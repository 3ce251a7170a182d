package app.lorlavel.sj.ui.localapps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.localapps.LocalInstalledApp
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.repository.AdbRepository
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** 本机应用 ViewModel：从 PackageManager 读取用户应用，并把 APK 安装到电视。 */
class LocalAppsViewModel(
    private val adbRepository: AdbRepository = AppServices.adbRepository,
    private val context: Context = AppServices.context,
) : ViewModel() {
    private val state = MutableStateFlow(LocalAppsUiState())
    val uiState: StateFlow<LocalAppsUiState> = state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val apps = withContext(Dispatchers.IO) { readApps() }
            state.update { it.copy(apps = apps, loading = false) }
        }
    }

    fun onQueryChange(query: String) = state.update { it.copy(query = query) }

    fun install(app: LocalInstalledApp) {
        if (state.value.operationStatus is OperationStatus.Running) return
        state.update { it.copy(operationStatus = OperationStatus.Running("正在安装 ${app.label} 到电视")) }
        viewModelScope.launch {
            val status = when (val result = adbRepository.install(File(app.apkPath))) {
                is AdbOperationResult.Success -> OperationStatus.Success("${app.label} 已安装到电视")
                is AdbOperationResult.Failure -> OperationStatus.Failed(result.message, result.suggestion)
            }
            state.update { it.copy(operationStatus = status) }
        }
    }

    /** System apps are skipped; each icon is written as a PNG into the cache for decodeLocalAppIcon. */
    private fun readApps(): List<LocalInstalledApp> {
        val pm = context.packageManager
        val iconDir = File(context.cacheDir, "local_app_icons").apply { mkdirs() }
        return pm.getInstalledPackages(0).mapNotNull { info ->
            val ai = info.applicationInfo ?: return@mapNotNull null
            val apk = ai.sourceDir ?: return@mapNotNull null
            if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) return@mapNotNull null
            val icon = File(iconDir, "${info.packageName}.png")
            runCatching {
                icon.outputStream().use { pm.getApplicationIcon(ai).toBitmap(96, 96).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            LocalInstalledApp(
                info.packageName, pm.getApplicationLabel(ai).toString(), apk, info.versionName.orEmpty(),
                ai.splitSourceDirs.isNullOrEmpty(), File(apk).length(), icon.path.takeIf { icon.length() > 0 },
            )
        }.sortedBy { it.label.lowercase() }
    }
}
