/*
 * Builds the lazy-list item body for one scan result by looking it up by index and handing it,
 * with the use callback, to ScanResultCard.
 */
package app.lorlavel.sj.ui.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.lorlavel.sj.discovery.AdbScanResult

class ScanResultItemContent(
    private val items: List<AdbScanResult>,
    private val onUseEndpoint: (AdbScanResult, EndpointAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        ScanResultCard(
            result = result,
            onUseEndpoint = onUseEndpoint,
        )
    }
}
