/*
 * Immutable pair of a device name and its integer codec identifier.
 */
package app.lorlavel.sj.scrcpy

data class ScrcpyDeviceInfo(
    val name: String,
    val codecId: Int
)
