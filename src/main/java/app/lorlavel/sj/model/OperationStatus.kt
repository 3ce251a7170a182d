/*
 * Idle, running, success or failure of one operation, each with its own display text.
 */
package app.lorlavel.sj.model

/** 一次操作在界面上的进度与结果。 */
sealed interface OperationStatus {
    data object Idle : OperationStatus
    data class Running(val text: String) : OperationStatus
    data class Success(val text: String) : OperationStatus
    data class Failed(val text: String, val suggestion: String) : OperationStatus
}
