/*
 * Keeps the TV's package list, the search and filter, and the status of the last operation in one
 * StateFlow, and turns each user action into adb shell commands sent through the repository. Every
 * action goes through op. It marks the operation Running, runs its block on the IO dispatcher,
 * reloads the list after a success when asked to, and then records Success or Failed. Enabling,
 * disabling and uninstalling take two steps: askSetEnabled or askUninstall stores a pending
 * action, and only confirm runs it. Shell results pass through shell, which treats a non-zero exit
 * code as a Failure.
 */
package app.lorlavel.sj.ui.apps

import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.lorlavel.sj.AppServices
import app.lorlavel.sj.model.*
import app.lorlavel.sj.repository.AdbRepository

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * 应用页状态。pending 为等待确认的停用/启用或卸载；visibleApps 是按筛选与搜索过滤后的列表。
 */
data class AppsUiState(
    val applications: List<AppInfo> = emptyList(),
    val operation: OperationStatus = OperationStatus.Idle,
    val query: String = "",
    val filter: AppFilter = AppFilter.All,
    val loading: Boolean = false,
    val pending: AppPendingAction? = null
) {
    /**
     * Recomputed on every read. Filter All keeps every app, System keeps apps with isSystem true,
     * and any other filter keeps apps with isSystem false. The query is trimmed and matched
     * case-insensitively against the package name or the label, so a blank query matches
     * everything. For example, " TV " matches com.android.tv.settings.
     */
    val visibleApps: List<AppInfo>
        get() = applications.filter { app ->
            (filter == AppFilter.All || app.isSystem == (filter == AppFilter.System)) &&
                (app.packageName.contains(query.trim(), true) || app.label.contains(query.trim(), true))
        }
}

/** 电视上的应用：pm 读取列表，启动、停止、导出、停用/启用与卸载。 */
class AppsViewModel(private val repo: AdbRepository = AppServices.adbRepository) : ViewModel() {
    /**
     * Starts with loading true because init calls refresh straight away.
     */
    private val state = MutableStateFlow(AppsUiState(loading = true))
    val uiState: StateFlow<AppsUiState> = state.asStateFlow()

    init { refresh() }

    fun setQuery(query: String) = state.update { it.copy(query = query) }
    fun setFilter(filter: AppFilter) = state.update { it.copy(filter = filter) }
    /**
     * Only records the request, together with the app's isSystem flag; nothing runs on the device
     * until confirm.
     */
    fun askSetEnabled(app: AppInfo, enabled: Boolean) =
        state.update { it.copy(pending = AppPendingAction.SetEnabled(app.packageName, enabled, app.isSystem)) }
    fun askUninstall(packageName: String) = state.update { it.copy(pending = AppPendingAction.Uninstall(packageName)) }
    fun dismiss() = state.update { it.copy(pending = null) }

    fun confirm() {
        // Reads pending before dismiss clears it. A confirm with nothing pending does nothing.
        val p = state.value.pending ?: return
        dismiss()
        when (p) {
            is AppPendingAction.SetEnabled ->
                op({ (if (p.enabled) "已启用 " else "已停用 ") + p.packageName }, reload = true) {
                    // enabled true runs pm enable and false runs pm disable-user. Both reload the
                    // list after a success so that the enabled flags change.
                    shell((if (p.enabled) "pm enable " else "pm disable-user ") + p.packageName)
                }
            is AppPendingAction.Uninstall -> op({ "已卸载 ${p.packageName}" }, reload = true) { repo.uninstall(p.packageName) }
        }
    }

    /**
     * done is called only after load has finished, so the message shows the new list size rather
     * than the old one.
     */
    fun refresh() = op({ "已读取 ${state.value.applications.size} 个应用" }) { load() }

    fun launch(packageName: String) = op({ "已启动 $packageName" }) {
        // monkey with a single event starts the package's launcher activity.
        shell("monkey -p $packageName -c android.intent.category.LAUNCHER 1")
    }

    fun stop(packageName: String) = op({ "已停止 $packageName" }) { shell("am force-stop $packageName") }

    /** Pulls the package's APK into the phone's Downloads as <package>.apk. */
    fun export(packageName: String) {
        // The target path is built before the work starts so that the success message can name it.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$packageName.apk")
        op({ "已导出到 ${file.path}" }) {
            // Only the first output line that starts with package: is used. The prefix and
            // surrounding spaces are removed to get the device path that is pulled.
            when (val r = shell("pm path $packageName")) {
                is AdbOperationResult.Success -> {
                    // Creates the Downloads directory if it is missing, so pull has somewhere to
                    // write.
                    file.parentFile?.mkdirs()
                    repo.pull(r.data.output.lines().first { it.startsWith("package:") }.removePrefix("package:").trim(), file)
                }
                is AdbOperationResult.Failure -> r
            }
        }
    }

    /** Reads system, user and disabled packages; labels are the package names (the TV has no aapt). */
    private suspend fun load(): AdbOperationResult<*> {
        // Sets loading again because load also runs after confirm, not only at start-up.
        state.update { it.copy(loading = true) }
        // Queries system (-s), third-party (-3) and disabled (-d) packages one after another.
        // Because map is inline, the return on the first failure leaves load with that failure and
        // clears loading.
        val lists = listOf("-s", "-3", "-d").map { flag ->
            when (val r = shell("pm list packages $flag")) {
                is AdbOperationResult.Success ->
                    r.data.output.lines().map { it.trim() }.filter { it.startsWith("package:") }.map { it.removePrefix("package:") }.toSet()
                is AdbOperationResult.Failure -> {
                    state.update { it.copy(loading = false) }
                    return r
                }
            }
        }
        // Destructuring follows the order of the flags above.
        val (system, user, disabled) = lists
        // A package in both the system and user sets is kept once, as system. The fourth argument
        // is false only for disabled packages. Example: system {a}, user {a, b}, disabled {b}
        // gives a as system with true and b as user with false.
        val apps = (system.map { AppInfo(it, it, true, it !in disabled) } + (user - system).map { AppInfo(it, it, false, it !in disabled) })
            .sortedBy { it.packageName }
        state.update { it.copy(applications = apps, loading = false) }
        return AdbOperationResult.Success(apps.size)
    }

    /** A non-zero exit code counts as a failure, with the command's output as its message. */
    private suspend fun shell(command: String): AdbOperationResult<ShellOutput> = when (val r = repo.shell(command)) {
        is AdbOperationResult.Success ->
            if (r.data.exitCode == 0) r
            else AdbOperationResult.Failure(r.data.output.trim().ifEmpty { "退出码 ${r.data.exitCode}" }, "请刷新列表后重试")
        is AdbOperationResult.Failure -> r
    }

    /**
     * Wraps one user operation: done builds the success text, reload asks for a list reload after
     * success, and block does the device work.
     */
    private fun op(done: () -> String, reload: Boolean = false, block: suspend () -> AdbOperationResult<*>) {
        // Set before the coroutine starts, so Running shows at once.
        state.update { it.copy(operation = OperationStatus.Running("处理中…")) }
        viewModelScope.launch(Dispatchers.IO) {
            // The reload runs only after the block succeeds, and its result replaces the block's,
            // so a failed reload is reported as a failure.
            val r = block().let { if (reload && it is AdbOperationResult.Success) load() else it }
            state.update {
                it.copy(operation = if (r is AdbOperationResult.Failure) OperationStatus.Failed(r.message, r.suggestion) else OperationStatus.Success(done()))
            }
        }
    }
}
