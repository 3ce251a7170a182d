/*
 * Holds the immutable state the device screen renders; every field has a default, so an instance
 * built with no arguments stands for no selected device.
 */
package app.lorlavel.sj.ui.device

import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.DeviceInfo
import app.lorlavel.sj.model.OperationStatus

data class DeviceUiState(
    val deviceName: String = "未选择设备",
    val connectionState: ConnectionState = ConnectionState.Disconnected,
    val info: DeviceInfo = DeviceInfo(),
    val refreshing: Boolean = false,
    val refreshStatus: OperationStatus = OperationStatus.Idle,
    val infoExpanded: Boolean = false
)
