package app.lorlavel.sj.ui.home2

/**
 * Maps a list position to the caller's content type; an index outside items throws.
 */
class DeviceItemTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>) : Function1<Int, Any?> {
    private val contentType: (Any?) -> Any? = contentType
    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? {
        return (contentType)((items)[index])
    }
}
