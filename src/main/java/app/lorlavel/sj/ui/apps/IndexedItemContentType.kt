/*
 * Turns a per-item contentType function into an index-based one by looking up items[index] first.
 */
package app.lorlavel.sj.ui.apps

class IndexedItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
