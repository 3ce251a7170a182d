/*
 * Maps a list index to a content type by applying contentType to the item there.
 */
package app.lorlavel.sj.ui.home2

class DeviceItemTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
