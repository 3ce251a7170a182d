/*
 * Connects the phone to a TV: Home2Screen renders Home2ViewModel state as a manual IP and port
 * form plus a LAN scan section, with the found devices listed below. Effects tie it to navigation:
 * a host and port handed back from the discovery page are passed to the view model once and then
 * consumed, and a completed connection is consumed before the screen goes home. The device list's
 * key, content type and row content come from helper objects, cast with lowered to the function
 * types items expects.
 */
package app.lorlavel.sj.ui.home2

import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.lorlavel.sj.discovery.AdbScanResult
import app.lorlavel.sj.discovery.LocalNetwork
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.ui.components.SectionHeader
import app.lorlavel.sj.ui.components.StatusText
import app.lorlavel.sj.ui.components.ToolPage
import app.lorlavel.sj.ui.theme.AppDimens
import app.lorlavel.sj.ui.theme.primaryGreen
import app.lorlavel.sj.ui.theme.textGray

/** 连接电视页面的状态。 */
data class Home2UiState(
    val ip: String = "",
    val port: String = "",
    val ports: List<Int> = listOf(5555),
    val connectionText: String = "未连接设备",
    val ipError: String? = null,
    val portError: String? = null,
    val canConnect: Boolean = false,
    val connecting: Boolean = false,
    val connectionCompleted: Boolean = false,
    val operationStatus: OperationStatus = OperationStatus.Idle,
    val networks: List<LocalNetwork> = emptyList(),
    val scanning: Boolean = false,
    val completedScanCount: Int = 0,
    val totalScanCount: Int = 0,
    val scanResults: List<AdbScanResult> = emptyList(),
    val scanStatus: OperationStatus = OperationStatus.Idle
)

data class ValidationResult(val ipError: String?, val portError: String?, val isValid: Boolean)

/** Casts without the function-arity check that a direct `as` to a function type makes. */
@Suppress("UNCHECKED_CAST")
internal fun <T> lowered(f: Any): T = f as T

/** Called by DeviceItemContent in compiled form; draws [deviceRow]. */
fun DeviceListItem(item: AdbScanResult, onClick: () -> Unit, composer: Composer, changed: Int) =
    lowered<(AdbScanResult, () -> Unit, Composer, Int) -> Unit>(deviceRow)(item, onClick, composer, changed)

/**
 * The whole card is the click target; the title line is the scan result's endpoint text.
 */
private val deviceRow: @Composable (AdbScanResult, () -> Unit) -> Unit = { item, onClick ->
    Card(onClick, Modifier.fillMaxWidth()) {
        Row(Modifier.padding(AppDimens.cardPadding), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Tv, null, tint = primaryGreen)
            Column(Modifier.padding(start = AppDimens.itemSpacing)) {
                Text(item.endpoint, fontWeight = FontWeight.Bold)
                Text("ADB 设备，点击连接", color = textGray)
            }
        }
    }
}

/** 连接电视：手动输入 IP 与端口连接，或扫描局域网后点选设备。 */
@Composable
fun Home2Screen(
    innerPadding: Dp,
    onPairWirelessDebugging: () -> Unit,
    onDiscoverDevices: () -> Unit,
    discoveryHost: String,
    discoveryPort: String,
    onDiscoveryResultConsumed: () -> Unit,
    onGoHome: () -> Unit,
    viewModel: Home2ViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on the view model, so the scan check runs once per instance, not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.startScanIfNotConnected() }
    // Reruns whenever either argument changes; only a pair with both parts non-blank is used, and
    // a port that is not a number is passed as 0.
    LaunchedEffect(discoveryHost, discoveryPort) {
        if (discoveryHost.isNotBlank() && discoveryPort.isNotBlank()) {
            viewModel.onDiscoveredEndpointSelected(discoveryHost, discoveryPort.toIntOrNull() ?: 0)
            onDiscoveryResultConsumed()
        }
    }
    // Keyed on the flag, so it runs again each time the flag changes, but acts only when it is
    // true.
    LaunchedEffect(state.connectionCompleted) {
        if (state.connectionCompleted) {
            viewModel.consumeConnectionSuccess()
            onGoHome()
        }
    }
    // Remembered per view model, so the text fields get the same handler objects on each
    // recomposition.
    val onIp = remember(viewModel) { ManualIpChangedAction(viewModel) }
    val onPort = remember(viewModel) { ManualPortChangedAction(viewModel) }
    val results = state.scanResults
    val gap = Arrangement.spacedBy(AppDimens.compactGap)
    ToolPage(Home2ScreenSingletons.connectTvTitle, innerPadding, onGoHome, Home2ScreenSingletons.backIcon) {
        item {
            Column(verticalArrangement = gap) {
                SectionHeader("手动连接", state.connectionText)
                OutlinedTextField(
                    state.ip, onIp, Modifier.fillMaxWidth(), label = { Text("IP 地址") }, singleLine = true,
                    isError = state.ipError != null, supportingText = state.ipError?.let { { Text(it) } }
                )
                OutlinedTextField(
                    state.port, onPort, Modifier.fillMaxWidth(), label = { Text("端口") }, singleLine = true,
                    isError = state.portError != null, supportingText = state.portError?.let { { Text(it) } }
                )
                Row(horizontalArrangement = gap) {
                    // A chip reads as selected when the port text equals its number, for example
                    // 5555; tapping it writes that number into the port field.
                    state.ports.forEach { p ->
                        FilterChip(state.port == "$p", { viewModel.onPortChanged("$p") }, { Text("端口 $p") })
                    }
                }
                // Stays disabled until the view model marks the input as connectable.
                Button(
                    viewModel::onConnectClicked, Modifier.fillMaxWidth(), enabled = state.canConnect,
                    colors = ButtonDefaults.buttonColors(containerColor = primaryGreen),
                    content = Home2ScreenSingletons.connectButtonLabel
                )
                if (state.connecting) LinearProgressIndicator(Modifier.fillMaxWidth())
                StatusText(state.operationStatus)
                Row(horizontalArrangement = gap) {
                    OutlinedButton(onPairWirelessDebugging) { Text("配对设备") }
                    OutlinedButton(onDiscoverDevices) { Text("发现设备") }
                }
            }
        }
        item {
            Column(verticalArrangement = gap) {
                // The subtitle joins subnet labels with 、 and is null when there are no networks.
                SectionHeader("局域网扫描", state.networks.joinToString("、") { it.subnetLabel }.ifEmpty { null })
                if (state.scanning) {
                    OutlinedButton(viewModel::stopScan) { Text("停止扫描") }
                    Text("已扫描 ${state.completedScanCount}/${state.totalScanCount}", color = textGray)
                    // Progress is completed over total, for example 64 of 256 gives 0.25.
                    LinearProgressIndicator({ state.completedScanCount / state.totalScanCount.toFloat() }, Modifier.fillMaxWidth())
                } else {
                    // Start and refresh show only while no scan runs; the stop button replaces
                    // them during a scan.
                    Row(horizontalArrangement = gap) {
                        OutlinedButton(viewModel::startScan) { Text("开始扫描") }
                        OutlinedButton(viewModel::refreshNetwork) { Text("刷新网络") }
                    }
                }
                StatusText(state.scanStatus)
            }
        }
        // Count, key, content type and content all index the same results snapshot.
        items(
            results.size,
            lowered(DeviceItemKeyLookup(DeviceItemDefaultKey.INSTANCE, results)),
            DeviceItemTypeLookup(DeviceItemDefaultKey.INSTANCE, results),
            lowered(DeviceItemContent(results, viewModel))
        )
    }
}
