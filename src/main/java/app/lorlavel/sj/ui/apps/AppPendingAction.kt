/*
 * Every variant exposes packageName; SetEnabled adds the target state and whether the app is a
 * system app.
 */
package app.lorlavel.sj.ui.apps

/**
 * 应用页的待确认操作。
 */
sealed interface AppPendingAction {
    val packageName: String
    data class SetEnabled(
        override val packageName: String,
        val enabled: Boolean,
        val isSystem: Boolean
    ) : AppPendingAction
    data class Uninstall(override val packageName: String) : AppPendingAction
}
