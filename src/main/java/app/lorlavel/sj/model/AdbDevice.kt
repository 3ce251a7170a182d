/*
 * A device is identified by its host:port endpoint throughout the recent list.
 */
package app.lorlavel.sj.model

/** 最近连接过的设备。 */
data class AdbDevice(
    val host: String,
    val port: Int,
    val connectionState: ConnectionState = ConnectionState.Disconnected
) {
    val endpoint: String get() = "$host:$port"
}
