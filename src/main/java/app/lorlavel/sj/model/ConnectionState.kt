/*
 * Each state carries the Chinese label shown to the user.
 */
package app.lorlavel.sj.model

/** ADB 连接状态。 */
enum class ConnectionState(val label: String) {
    Disconnected("未连接"),
    Connecting("连接中"),
    Connected("已连接")
}
