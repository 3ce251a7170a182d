/*
 * Three app-list filters, each carrying the Chinese label shown for it.
 */
package app.lorlavel.sj.ui.apps

enum class AppFilter(val label: String) {
    All("全部"),
    User("用户应用"),
    System("系统应用")
}
