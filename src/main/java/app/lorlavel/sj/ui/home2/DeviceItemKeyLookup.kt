/*
 * Maps a list index to a key by applying key to the item at that index.
 */
package app.lorlavel.sj.ui.home2

class DeviceItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
