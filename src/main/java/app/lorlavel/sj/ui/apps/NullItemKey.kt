/*
 * Ignores its argument and returns null for every item.
 */
package app.lorlavel.sj.ui.apps

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
