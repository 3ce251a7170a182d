/*
 * Passes items[index] to the key function. An out-of-range index throws before key runs.
 */
package app.lorlavel.sj.ui.apps

/**
 * items 的 key/contentType 都用索引回查对应条目。
 */
class IndexedItemKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
