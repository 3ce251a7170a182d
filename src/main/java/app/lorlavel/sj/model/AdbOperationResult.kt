/*
 * Callers match on Success for the value, or on Failure for the message and suggestion.
 */
package app.lorlavel.sj.model

/** ADB 操作结果：失败时带给用户的处理建议，不抛异常。 */
sealed interface AdbOperationResult<out T> {
    data class Success<out T>(val data: T) : AdbOperationResult<T>
    data class Failure(val message: String, val suggestion: String) : AdbOperationResult<Nothing>
}
