/*
 * Maps an index to the key of the scan result there; the non-null return type means the key can
 * never be null.
 */
package app.lorlavel.sj.ui.discovery

import app.lorlavel.sj.discovery.AdbScanResult

class ScanResultKeyMapping(
    private val key: (AdbScanResult) -> Any,
    private val items: List<AdbScanResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
