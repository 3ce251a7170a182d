/*
 * State of the remote control screen; status defaults to OperationStatus.Idle.
 */
package app.lorlavel.sj.ui.remote

import app.lorlavel.sj.model.OperationStatus

data class RemoteControlUiState(
    val status: OperationStatus = OperationStatus.Idle,
)
