/*
 * Renders the device discovery page from DeviceDiscoveryViewModel state: discovery starts when the
 * screen enters composition, the top-bar button toggles it, and two lazy sections list mDNS
 * wireless-debugging services and LAN scan hits. A button press on any card goes back to the
 * caller as a host and port, through onPairResolved for pairing services and onConnectResolved for
 * everything else.
 */
package app.lorlavel.sj.ui.discovery

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.lorlavel.sj.discovery.AdbMdnsEndpoint
import app.lorlavel.sj.discovery.AdbScanResult
import app.lorlavel.sj.ui.components.SectionHeader
import app.lorlavel.sj.ui.home2.lowered
import app.lorlavel.sj.ui.components.StatusText
import app.lorlavel.sj.ui.components.ToolPage
import app.lorlavel.sj.ui.theme.AppDimens
import app.lorlavel.sj.ui.theme.textGray

/** Which action a card's button asks for: connect to the endpoint, or pair with it. */
enum class EndpointAction { Connect, Pair }

@Composable
fun DeviceDiscoveryScreen(
    bottomPadding: Dp,
    onBack: () -> Unit,
    onConnectResolved: (String, Int) -> Unit,
    onPairResolved: (String, Int) -> Unit,
    viewModel: DeviceDiscoveryViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on the view model, so it runs once per instance; startDiscovery returns early if a job
    // is already running, and the returned dispose result is what runs when the screen leaves
    // composition.
    DisposableEffect(viewModel) {
        viewModel.startDiscovery()
        StopDiscoveryOnDispose(viewModel)
    }
    // One lambda serves both card callbacks because it picks the caller route from the action, not
    // from which callback fired.
    val onEndpoint: (AdbMdnsEndpoint, EndpointAction) -> Unit = { endpoint, kind ->
        if (kind == EndpointAction.Pair) onPairResolved(endpoint.host, endpoint.port) else onConnectResolved(endpoint.host, endpoint.port)
    }
    val endpoints = state.endpoints
    val results = state.scanResults
    val endpointContent = EndpointItemContent(endpoints, onEndpoint, onEndpoint)
    // Scan results can only connect, so the action argument is ignored.
    val resultContent = ScanResultItemContent(results) { result, _ -> onConnectResolved(result.host, result.port) }
    ToolPage({ Text("发现设备") }, bottomPadding, onBack, actions = {
        TextButton(if (state.discovering) viewModel::stopDiscovery else viewModel::startDiscovery) {
            Text(if (state.discovering) "停止" else "重新搜索")
        }
    }) {
        item {
            StatusText(state.status)
            if (state.discovering) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        item { SectionHeader("无线调试服务", "电视打开无线调试后出现在这里") }
        // Count, keys and content types all read the same endpoints snapshot, so they stay
        // consistent within one composition.
        items(endpoints.size, lowered(ItemKeyMapping(NullItemKey, endpoints)), ItemContentTypeMapping(NullItemContentType, endpoints)) {
            endpointContent(this, it)
        }
        item { SectionHeader("局域网扫描结果") }
        // Each scan result's endpoint string is its key; Compose requires keys to be unique within
        // the list.
        items(results.size, ScanResultKeyMapping(AdbScanResult::endpoint, results), ScanResultContentTypeMapping(NullItemContentType, results)) {
            resultContent(this, it)
        }
    }
}

@Composable
fun MdnsEndpointCard(
    endpoint: AdbMdnsEndpoint,
    onUseEndpoint: (AdbMdnsEndpoint, EndpointAction) -> Unit,
    onPairEndpoint: (AdbMdnsEndpoint, EndpointAction) -> Unit
) = EndpointCard(endpoint.serviceName, "${endpoint.host}:${endpoint.port} · ${if (endpoint.pairing) "配对服务" else "连接服务"}") {
    // Pairing services call onPairEndpoint with Pair; connect services call onUseEndpoint with
    // Connect.
    if (endpoint.pairing) Button({ onPairEndpoint(endpoint, EndpointAction.Pair) }) { Text("配对") }
    else Button({ onUseEndpoint(endpoint, EndpointAction.Connect) }) { Text("使用") }
}

@Composable
fun ScanResultCard(result: AdbScanResult, onUseEndpoint: (AdbScanResult, EndpointAction) -> Unit) =
    EndpointCard(result.endpoint, "局域网扫描发现的 ADB 设备") {
        Button({ onUseEndpoint(result, EndpointAction.Connect) }) { Text("使用") }
    }

@Composable
private fun EndpointCard(title: String, subtitle: String, action: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(AppDimens.cardPadding), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the width left over, pushing the action button to the
            // card's right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, color = textGray)
            }
            action()
        }
    }
}
