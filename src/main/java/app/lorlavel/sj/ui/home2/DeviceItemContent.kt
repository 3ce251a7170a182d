/*
 * Draws one row of the device list. It reads the scan result at the given index, keeps a click
 * action for it across recompositions and passes both to DeviceListItem. The action is a
 * DeviceSelectAction, so a tap sends that result's host and port to Home2ViewModel. When the
 * change flags and the composer allow it, the row is skipped and keeps its earlier output.
 */
package app.lorlavel.sj.ui.home2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.lorlavel.sj.discovery.AdbScanResult

class DeviceItemContent(
    private val items: List<AdbScanResult>,
    private val viewModel: Home2ViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The caller's flags are kept, and scope and index are checked here only where the caller
        // left their bits unset.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }

        // An index outside the bounds of items throws here.
        val item = items[index]
        composer.startReplaceGroup(-457673345)
        // 仅在 viewModel 或设备变化时重新创建点击回调
        val inputsChanged = composer.changedInstance(viewModel) or composer.changed(item)
        var remembered = composer.rememberedValue()
        if (inputsChanged || remembered === Composer.Empty) {
            remembered = DeviceSelectAction(viewModel, item)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        DeviceListItem(
            item,
            onClick,
            composer,
            0
        )
        composer.endReplaceGroup()

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
