package app.lorlavel.sj.ui.home2

/**
 * Maps a list position to the caller's key; an index outside items throws.
 */
class DeviceItemKeyLookup(key: (Any?) -> Any?, items: List<Any?>) : Function1<Int, Any?> {
    private val key: (Any?) -> Any? = key
    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? {
        return (key)((items)[index])
    }
}
