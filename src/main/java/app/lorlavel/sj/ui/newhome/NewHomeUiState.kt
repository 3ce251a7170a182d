package app.lorlavel.sj.ui.newhome

import app.lorlavel.sj.model.AppInfo
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.OperationStatus

/**
 * New Home 界面的状态数据类
 *
 * @property code 推送码
 * @property connectionStatus 连接状态
 * @property appList 应用列表
 * @property isEmpty 是否显示空状态
 * @property errorMessage 推送码错误信息
 * @property isVerifying 是否正在获取应用列表
 * @property downloadStatus 下载进度条状态
 * @property downloadProgress 下载进度
 * @property downloadedBytes 已下载字节数
 * @property totalBytes 总字节数
 * @property downloadComplete 是否显示下载完成弹窗
 * @property downloadedFilePath 已下载的 APK 文件路径
 * @property downloadedFileName 已下载的 APK 文件名
 * @property pushStatus 推送进度状态
 * @property selectedCategory 当前选中的分类
 * @property displayCount 当前显示的应用数量
 * @property showConnectionDialog 是否显示连接弹窗
 */
data class NewHomeUiState(
    val code: String = "0000",
    val connectionStatus: ConnectionState = ConnectionState.Disconnected,
    val appList: List<AppInfo> = emptyList(),
    val isEmpty: Boolean = true,
    val errorMessage: String? = null,
    val isVerifying: Boolean = false,
    val downloadStatus: OperationStatus = OperationStatus.Idle,
    val downloadProgress: Int = 0,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val downloadComplete: Boolean = false,
    val downloadedFilePath: String? = null,
    val downloadedFileName: String? = null,
    val pushStatus: OperationStatus = OperationStatus.Idle,
    val selectedCategory: String? = null,
    val displayCount: Int = 5,
    val showConnectionDialog: Boolean = false
)
