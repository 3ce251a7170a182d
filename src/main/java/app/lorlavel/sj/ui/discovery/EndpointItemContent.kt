/*
 * Turns a list of mDNS endpoints into a per-index item body for a lazy list, passing the endpoint
 * at that index and both callbacks unchanged to MdnsEndpointCard.
 */
package app.lorlavel.sj.ui.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.lorlavel.sj.discovery.AdbMdnsEndpoint

class EndpointItemContent(
    private val items: List<AdbMdnsEndpoint>,
    private val onUseEndpoint: (AdbMdnsEndpoint, EndpointAction) -> Unit,
    private val onPairEndpoint: (AdbMdnsEndpoint, EndpointAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the item count given to the lazy list must match
        // items.size.
        val endpoint = items[index]
        MdnsEndpointCard(
            endpoint = endpoint,
            onUseEndpoint = onUseEndpoint,
            onPairEndpoint = onPairEndpoint,
        )
    }
}
