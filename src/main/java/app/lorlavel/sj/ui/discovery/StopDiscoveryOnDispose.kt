/*
 * Disposal handle that stops discovery on the view model when its effect leaves composition or
 * restarts.
 */
package app.lorlavel.sj.ui.discovery

import androidx.compose.runtime.DisposableEffectResult

class StopDiscoveryOnDispose(
    private val viewModel: DeviceDiscoveryViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopDiscovery()
    }
}
