/*
 * Click action bound to one scan result that passes its host and port to the view model when
 * invoked.
 */
package app.lorlavel.sj.ui.home2

import app.lorlavel.sj.discovery.AdbScanResult

internal class DeviceSelectAction(
    private val viewModel: Home2ViewModel,
    private val result: AdbScanResult
) : () -> Unit {
    override fun invoke() {
        viewModel.onDiscoveredEndpointSelected(result.host, result.port)
    }
}
