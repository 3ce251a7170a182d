/*
 * One download's URL, file name, destination, progress and state, with a status text for display.
 */
package app.lorlavel.sj.download

enum class DownloadState { Downloading, Transferring, Completed, Failed, Cancelled }

/** 一次在线下载：targetPath 是电视上的推送路径，安装模式下为本地缓存文件。 */
data class DownloadTask(
    val url: String,
    val fileName: String,
    val targetPath: String,
    val progress: Float,
    val state: DownloadState,
    val statusText: String,
)
