/*
 * Lists two download modes, each with a display label: install a downloaded APK, or push a
 * downloaded file.
 */
package app.lorlavel.sj.ui.download

enum class OnlineDownloadMode(val label: String) {
    InstallApk("下载 APK 并安装"),
    PushFile("下载文件并推送"),
}
