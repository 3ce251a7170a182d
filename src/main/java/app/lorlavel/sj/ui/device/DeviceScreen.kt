/*
 * The device page. DeviceScreen connects DeviceViewModel to the stateless DeviceContent and shows
 * a dialog for actions that need typed input. Connect, pair and verify-pairing each set an Ask
 * with prefilled fields. When the dialog is confirmed, the Ask's onOk passes the field values to
 * the view model in field order. Quick operations are reported as list indexes and mapped to the
 * navigation callbacks.
 */
package app.lorlavel.sj.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

import app.lorlavel.sj.model.*
import app.lorlavel.sj.ui.components.AppTopBar
import app.lorlavel.sj.ui.components.StatusText
import app.lorlavel.sj.ui.theme.*

/** Labels of the quick operations, in the order of DeviceScreen's onOpen... callbacks. */
private val QuickOps = listOf("应用管理", "本机应用", "在线下载", "文件传输", "截图", "Shell", "系统日志", "屏幕镜像", "设置")

/** Input asked before an action: a title, labelled fields with their first values, and what to run. */
private class Ask(val title: String, val fields: List<Pair<String, String>>, val onOk: (List<String>) -> Unit)

/**
 * Owns the dialog state. Everything else comes from the view model's uiState.
 */
@Composable
fun DeviceScreen(
    innerPadding: Dp,
    onOpenApps: () -> Unit,
    onOpenLocalApps: () -> Unit,
    onOpenOfflineDownload: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenScreenshot: () -> Unit,
    onOpenShell: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenMirror: () -> Unit,
    onOpenSettings: () -> Unit
) {
    val vm: DeviceViewModel = viewModel()
    val state by vm.uiState.collectAsState()
    // While ask is null, no dialog is shown.
    var ask by remember { mutableStateOf<Ask?>(null) }
    // Must keep the same order and count as QuickOps, because a tapped row's index is used to pick
    // from this list.
    val ops = listOf(onOpenApps, onOpenLocalApps, onOpenOfflineDownload, onOpenFiles, onOpenScreenshot, onOpenShell, onOpenLogs, onOpenMirror, onOpenSettings)
    // Read on each composition, so a changed default port is offered the next time a dialog opens.
    val port = vm.defaultPort.toString()
    Box(Modifier.padding(bottom = innerPadding)) {
        // Each onOk reads its values by position. For example, pair receives [address, pairing
        // port, pairing code].
        DeviceContent(
            state = state,
            onConnectAdb = vm::connectCurrent,
            onConnectNetworkAdb = { ask = Ask("网络连接", listOf("地址" to vm.host, "端口" to port)) { vm.connect(it[0], it[1]) } },
            onPairNetworkAdb = {
                ask = Ask("配对", listOf("地址" to vm.host, "配对端口" to "", "配对码" to "")) { vm.pair(it[0], it[1], it[2]) }
            },
            onVerifyNetworkPairing = { ask = Ask("验证配对", listOf("地址" to vm.host, "端口" to port)) { vm.verifyPairing(it[0], it[1]) } },
            onAuthorizeDirect = vm::authorize,
            onDisconnect = vm::disconnect,
            onForgetDevice = vm::forget,
            onVerifyConnection = vm::verifyConnection,
            onRefreshInfo = vm::refreshInfo,
            onToggleInfoExpanded = vm::toggleInfo,
            onRunQuickOp = { ops[it]() }
        )
    }
    // values is kept for each Ask instance, so typed text survives recomposition, while a new
    // dialog starts again from its prefilled values.
    ask?.let { a ->
        val values = remember(a) { a.fields.map { it.second }.toMutableStateList() }
        // Confirm closes the dialog first, then passes a copy of the current values to onOk.
        AlertDialog(
            onDismissRequest = { ask = null },
            title = { Text(a.title) },
            text = {
                Column {
                    // Field i reads and writes values[i], which matches the order of a.fields.
                    a.fields.forEachIndexed { i, (label, _) ->
                        OutlinedTextField(values[i], { values[i] = it }, label = { Text(label) }, singleLine = true)
                    }
                }
            },
            confirmButton = { TextButton({ ask = null; a.onOk(values.toList()) }) { Text("确定") } },
            dismissButton = { TextButton({ ask = null }) { Text("取消") } },
            // The platform's default dialog width never settles around text fields under the Robolectric host.
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }
}

/**
 * Holds no state of its own: it only renders the given state and reports taps through the
 * callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceContent(
    state: DeviceUiState,
    onConnectAdb: () -> Unit,
    onConnectNetworkAdb: () -> Unit,
    onPairNetworkAdb: () -> Unit,
    onVerifyNetworkPairing: () -> Unit,
    onAuthorizeDirect: () -> Unit,
    onDisconnect: () -> Unit,
    onForgetDevice: () -> Unit,
    onVerifyConnection: () -> Unit,
    onRefreshInfo: () -> Unit,
    onToggleInfoExpanded: () -> Unit,
    onRunQuickOp: (Int) -> Unit
) {
    val info = state.info
    // Order matters: while the list is collapsed, only the first two rows (model and resolution)
    // are shown.
    val rows = listOf(
        "型号" to info.model, "分辨率" to info.resolution, "制造商" to info.manufacturer, "Android 版本" to info.androidVersion,
        "SDK" to info.sdk, "ABI" to info.abi, "电量" to info.batteryHint
    )
    val actions = listOf(
        "连接" to onConnectAdb, "网络连接" to onConnectNetworkAdb, "配对" to onPairNetworkAdb, "验证配对" to onVerifyNetworkPairing,
        "直接授权" to onAuthorizeDirect, "验证连接" to onVerifyConnection, "断开" to onDisconnect, "忘记设备" to onForgetDevice
    )
    Column(Modifier.fillMaxSize()) {
        AppTopBar(title = DeviceScreenSingletons.title)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text(state.deviceName, style = MaterialTheme.typography.titleLarge)
                // The state label is green only for Connected; every other state is gray.
                Text(state.connectionState.label, color = if (state.connectionState == ConnectionState.Connected) primaryGreen else textGray)
                StatusText(state.refreshStatus)
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    actions.forEach { (label, onClick) -> OutlinedButton(onClick) { Text(label) } }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("设备信息", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Disabled while a refresh is running, so a second refresh can't start from
                    // here.
                    TextButton(onRefreshInfo, enabled = !state.refreshing) { Text("刷新") }
                    TextButton(onToggleInfoExpanded) { Text(if (state.infoExpanded) "收起" else "展开") }
                }
                if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            items(if (state.infoExpanded) rows else rows.take(2)) { (label, value) ->
                Row {
                    Text(label, Modifier.weight(1f), color = textGray)
                    // An empty value shows a dash instead of a blank cell.
                    Text(value.ifEmpty { "—" })
                }
            }
            item(content = DeviceScreenSingletons.quickOpsSection)
            // The row's index i is what onRunQuickOp receives; DeviceScreen maps it to a callback.
            itemsIndexed(QuickOps) { i, label ->
                Text(label, Modifier.fillMaxWidth().clickable { onRunQuickOp(i) }.padding(vertical = 12.dp))
            }
        }
    }
}

/**
 * Renders the connected sample with filled-in device info.
 */
@Preview(showBackground = true)
@Composable
private fun DeviceContentPreview() = DeviceScreenSingletons.previewContent()

/**
 * Renders the default state, with empty info values shown as dashes.
 */
@Preview(showBackground = true)
@Composable
private fun DeviceContentEmptyPreview() = DeviceScreenSingletons.emptyPreviewContent()
