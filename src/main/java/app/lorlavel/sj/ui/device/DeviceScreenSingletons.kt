/*
 * Stores composable lambdas as fields of one object so previews and fixed UI fragments can be
 * reused. Both preview bodies render DeviceContent with no-op callbacks, one from a filled
 * Connected state and one from DeviceUiState defaults, so they draw the screen without reacting to
 * input.
 */
package app.lorlavel.sj.ui.device

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.DeviceInfo
import app.lorlavel.sj.ui.components.SectionHeader

internal object DeviceScreenSingletons {
  /**
   * Sample state: Connected, with every DeviceInfo field set, to show how the screen lays out a
   * fully known device.
   */
  val previewContent: @Composable () -> Unit = {
      val state = DeviceUiState(
          deviceName = "客厅电视",
          connectionState = ConnectionState.Connected,
          info = DeviceInfo(
              manufacturer = "Google",
              model = "Android TV",
              androidVersion = "14",
              sdk = "34",
              abi = "arm64-v8a",
              resolution = "3840 x 2160",
              batteryHint = "未知"
          )
      )
      DeviceContent(
          state = state,
          onConnectAdb = {},
          onConnectNetworkAdb = {},
          onPairNetworkAdb = {},
          onVerifyNetworkPairing = {},
          onAuthorizeDirect = {},
          onDisconnect = {},
          onForgetDevice = {},
          onVerifyConnection = {},
          onRefreshInfo = {},
          onToggleInfoExpanded = {},
          onRunQuickOp = {}
      )
  }

  /**
   * The LazyItemScope receiver means this can only be invoked as the content of a lazy list item.
   */
  val quickOpsSection: @Composable LazyItemScope.() -> Unit = {
      SectionHeader(
          title = "快捷操作"
      )
  }

  /**
   * Relies only on the defaults, so it shows the Disconnected case with no device chosen.
   */
  val emptyPreviewContent: @Composable () -> Unit = {
      val state = DeviceUiState()
      DeviceContent(
          state = state,
          onConnectAdb = {},
          onConnectNetworkAdb = {},
          onPairNetworkAdb = {},
          onVerifyNetworkPairing = {},
          onAuthorizeDirect = {},
          onDisconnect = {},
          onForgetDevice = {},
          onVerifyConnection = {},
          onRefreshInfo = {},
          onToggleInfoExpanded = {},
          onRunQuickOp = {}
      )
  }

  val title: @Composable () -> Unit = {
      Text(text = "设备详情")
  }
}
