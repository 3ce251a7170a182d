/*
 * Owns the single KadbConnection and publishes its state, the current device and the persisted
 * recent list as StateFlows. connect, disconnect and forget change the connection under a Mutex.
 * Device operations go through op, which reads the connection without the lock and takes it only
 * to drop a connection that a broken socket has ended. publish moves state, current device and the
 * recent list together.
 */
package app.lorlavel.sj.repository

import android.content.Context
import app.lorlavel.sj.data.AppSettingsStore
import app.lorlavel.sj.diagnostics.DiagnosticLog
import app.lorlavel.sj.model.AdbDevice
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.ShellOutput
import com.bravevik.kadb.AdbAuthException
import com.bravevik.kadb.AdbKey
import com.bravevik.kadb.KadbConnection
import com.bravevik.kadb.pair.PairingClient
import com.google.gson.Gson
import dadb.AdbStream
import dadb.Dadb
import java.io.EOFException
import java.io.File
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app's one ADB connection to the TV, and the recent devices (kept across restarts).
 * Every operation is logged to [DiagnosticLog]; failures come back as [AdbOperationResult.Failure].
 */
class AdbRepository(
    private val context: Context,
    private val settingsStore: AppSettingsStore,
    private val diagnostics: DiagnosticLog
) {
    private val prefs = context.getSharedPreferences("adb_devices", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Created on first use, so filesDir is not read until the first connect.
     */
    private val key by lazy { AdbKey(context.filesDir) }
    private val lock = Mutex()
    /**
     * Volatile, so op sees a connection that was set or cleared under the lock on another thread.
     */
    @Volatile private var connection: KadbConnection? = null
    private val state = MutableStateFlow(ConnectionState.Disconnected)
    /**
     * Stored entries keep the state they had when saved, so each is reset to Disconnected; a
     * missing or unreadable entry gives an empty list.
     */
    private val devices = MutableStateFlow(
        runCatching { gson.fromJson(prefs.getString("recent", null), Array<AdbDevice>::class.java) }.getOrNull()
            ?.map { it.copy(connectionState = ConnectionState.Disconnected) }.orEmpty()
    )
    /**
     * Starts at the most recent device, so currentDevice names the last device even before any
     * connection.
     */
    private val current = MutableStateFlow(devices.value.firstOrNull())

    val activeConnectionState: StateFlow<ConnectionState> get() = state

    /** Most recent first; the connected one has connectionState Connected. */
    val recentDevices: StateFlow<List<AdbDevice>> get() = devices

    /** The device of the active (or last) connection, null when none. */
    val currentDevice: StateFlow<AdbDevice?> get() = current

    /** Connects (replacing any active connection); Success carries "host:port". */
    suspend fun connect(host: String, port: Int): AdbOperationResult<String> = withContext(Dispatchers.IO) {
        lock.withLock {
            val device = AdbDevice(host, port)
            // The old connection is closed first, so a failed attempt leaves no connection at all.
            closeActive()
            // With recent [A, B], connecting to B saves [B, A] already at Connecting. A new
            // endpoint C enters the list only once Connected, so a failed attempt at C never
            // appears there.
            publish(device, ConnectionState.Connecting)
            try {
                connection = KadbConnection.connect(host, port, key, timeoutMs())
                publish(device, ConnectionState.Connected)
                log("连接 ${device.endpoint} 成功")
                AdbOperationResult.Success(device.endpoint)
            } catch (e: Exception) {
                // A failed device that is already listed stays on top, now stored as Disconnected.
                publish(device, ConnectionState.Disconnected)
                fail("连接 ${device.endpoint} 失败：${reason(e)}", suggestion(e))
            }
        }
    }

    suspend fun disconnect(): AdbOperationResult<String> = withContext(Dispatchers.IO) {
        lock.withLock {
            val endpoint = current.value?.endpoint
            // Having nothing to close still counts as Success, with a message in place of an
            // endpoint.
            if (connection == null || endpoint == null) return@withLock AdbOperationResult.Success("当前没有连接")
            // currentDevice keeps the device, now Disconnected; only forget clears it.
            closeActive()
            log("断开 $endpoint")
            AdbOperationResult.Success(endpoint)
        }
    }

    /** Removes the device from the recent list (disconnecting it first when active). */
    suspend fun forget(host: String, port: Int): AdbOperationResult<String> = withContext(Dispatchers.IO) {
        lock.withLock {
            val endpoint = "$host:$port"
            // Matches on the endpoint whether or not it is connected; closeActive does nothing
            // when there is no connection.
            if (current.value?.endpoint == endpoint) {
                closeActive()
                current.value = null
            }
            // An endpoint absent from the list leaves the list unchanged but is still logged and
            // reported as Success.
            save(devices.value.filter { it.endpoint != endpoint })
            log("忘记设备 $endpoint")
            AdbOperationResult.Success(endpoint)
        }
    }

    /** Empties the recent devices. */
    fun clearHistory() {
        save(emptyList())
        log("清空最近设备")
    }

    /** Pairs with the TV's pairing port using its code and records the paired TV; Success carries the TV's answer. */
    suspend fun pair(host: String, port: Int, code: String): AdbOperationResult<String> = withContext(Dispatchers.IO) {
        try {
            val answer = PairingClient.pair(host, port, code, timeoutMs())
            log("配对 $host:$port 成功")
            // The answer names the TV's connect address; a paired TV is kept among the recent devices.
            Regex("""paired to ([^\s:]+):(\d+)""").find(answer)?.let { m ->
                val paired = AdbDevice(m.groupValues[1], m.groupValues[2].toInt())
                if (devices.value.none { it.endpoint == paired.endpoint }) save(listOf(paired) + devices.value)
            }
            AdbOperationResult.Success(answer)
        } catch (e: Exception) {
            // Every pairing error gets the same code-and-port suggestion, whatever its cause.
            fail("配对 $host:$port 失败：${reason(e)}", "核对电视上显示的配对码与配对端口（配对码会过期），再重试")
        }
    }

    /** Runs a shell command on the connected TV. A non-zero exit code is still Success. */
    suspend fun shell(command: String): AdbOperationResult<ShellOutput> = op("执行 $command") {
        val response = it.shell(command)
        AdbOperationResult.Success(ShellOutput(response.allOutput, response.exitCode))
    }

    suspend fun push(local: File, remotePath: String): AdbOperationResult<String> = op("推送 ${local.name} 到 $remotePath") {
        it.push(local, remotePath, 420, local.lastModified())
        AdbOperationResult.Success(remotePath)
    }

    suspend fun pull(remotePath: String, local: File): AdbOperationResult<File> = op("拉取 $remotePath") {
        local.parentFile?.mkdirs()
        try {
            it.pull(local, remotePath)
        } catch (e: Exception) {
            // The partial file is deleted, then the exception is rethrown so op turns it into a
            // Failure.
            local.delete()
            throw e
        }
        AdbOperationResult.Success(local)
    }

    suspend fun install(apk: File): AdbOperationResult<String> = op("安装 ${apk.name}") {
        // Quote, backtick, dollar and backslash become underscores, so the name cannot end or
        // expand inside the double-quoted shell commands; my$app.apk becomes my_app.apk.
        val remote = "/data/local/tmp/" + apk.name.replace(Regex("[\"'`$\\\\]"), "_")
        it.push(apk, remote, 420, apk.lastModified())
        val out = it.shell("pm install -r \"$remote\"").allOutput.trim()
        // Removed whatever pm printed.
        it.shell("rm -f \"$remote\"")
        // The result is judged by the text "Success" appearing anywhere in pm's output, not by its
        // exit code.
        if (out.contains("Success")) AdbOperationResult.Success(out)
        else fail("安装 ${apk.name} 失败：$out", "确认 APK 完整、与电视系统版本兼容，且电视存储空间充足")
    }

    suspend fun uninstall(packageName: String): AdbOperationResult<String> = op("卸载 $packageName") {
        val out = it.shell("pm uninstall $packageName").allOutput.trim()
        if (out.contains("Success")) AdbOperationResult.Success(out)
        else fail("卸载 $packageName 失败：$out", "系统应用不能卸载，可改为停用；并确认包名正确")
    }

    /** Runs a command through the "exec:" service and returns its raw stdout bytes (e.g. screencap -p). */
    suspend fun execOut(command: String): AdbOperationResult<ByteArray> = op("执行 $command") {
        // Reads until the stream ends and keeps all of it in memory; use closes the stream either
        // way.
        it.open("exec:$command").use { stream -> AdbOperationResult.Success(stream.source.readByteArray()) }
    }

    /** Opens a raw ADB service stream (e.g. "localabstract:scrcpy"); the caller closes it. */
    suspend fun openStream(service: String): AdbOperationResult<AdbStream> = op("打开 $service") {
        AdbOperationResult.Success(it.open(service))
    }

    /**
     * Never below one second: 0 gives 1000 ms, and the default 10 gives 10000 ms.
     */
    private fun timeoutMs() = settingsStore.settings.value.connectTimeoutSeconds.coerceAtLeast(1) * 1000

    /** Runs [block] on the active connection; a lost socket drops the connection. */
    private suspend fun <T> op(action: String, block: (Dadb) -> AdbOperationResult<T>): AdbOperationResult<T> =
        withContext(Dispatchers.IO) {
            val active = connection ?: return@withContext fail("$action 失败：未连接电视", "请先在“连接电视”页连接电视")
            try {
                // Only a Success is logged here; a Failure from block was already logged by fail.
                block(active).also { if (it is AdbOperationResult.Success) log("$action 成功") }
            } catch (e: Exception) {
                // SocketTimeoutException is not a SocketException, so a timeout keeps the
                // connection, while an EOF or a reset drops it.
                val lost = e is EOFException || e is SocketException
                // The identity check leaves alone a newer connection that connect made in the
                // meantime.
                if (lost) lock.withLock { if (connection === active) closeActive() }
                fail("$action 失败：${if (lost) "连接已断开" else reason(e)}", suggestion(e))
            }
        }

    private fun closeActive() {
        val active = connection ?: return
        // Cleared before close, so op calls that start now see no connection; errors from close
        // are ignored.
        connection = null
        runCatching { active.close() }
        publish(current.value, ConnectionState.Disconnected)
    }

    /** Sets the state; the device goes to the top of the recent list once connected (or when already there). */
    private fun publish(device: AdbDevice?, newState: ConnectionState) {
        state.value = newState
        val updated = device?.copy(connectionState = newState)
        current.value = updated
        if (updated == null) return
        val others = devices.value.filter { it.endpoint != updated.endpoint }
        // Connected always moves the device to the top; other states only refresh an entry that is
        // already listed.
        if (newState == ConnectionState.Connected || others.size < devices.value.size) save(listOf(updated) + others)
    }

    private fun save(list: List<AdbDevice>) {
        devices.value = list
        // The flow changes at once; apply() writes the JSON in the background.
        prefs.edit().putString("recent", gson.toJson(list)).apply()
    }

    private fun log(message: String) = diagnostics.add(message)

    private fun fail(message: String, suggestion: String) = AdbOperationResult.Failure(message, suggestion).also { log(message) }

    private fun reason(e: Exception) = when (e) {
        is ConnectException -> "连接被拒绝"
        is SocketTimeoutException -> "连接超时"
        is UnknownHostException -> "无法解析地址"
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun suggestion(e: Exception) = when (e) {
        is ConnectException -> "确认电视已开启网络调试（ADB），IP 与端口正确，且手机和电视在同一局域网"
        is SocketTimeoutException -> "确认电视已开机、IP 正确，或在设置中调大连接超时"
        is UnknownHostException -> "检查输入的 IP 地址"
        is AdbAuthException -> "在电视弹出的调试授权框中选择允许，然后重试"
        else -> "检查网络后重试，必要时重新连接电视"
    }
}
