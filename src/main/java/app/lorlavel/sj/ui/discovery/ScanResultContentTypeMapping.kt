/*
 * Maps an index to the content type of the scan result there by applying contentType to it; an
 * out-of-range index throws.
 */
package app.lorlavel.sj.ui.discovery

import app.lorlavel.sj.discovery.AdbScanResult

class ScanResultContentTypeMapping(
    private val contentType: (AdbScanResult) -> Any?,
    private val items: List<AdbScanResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
