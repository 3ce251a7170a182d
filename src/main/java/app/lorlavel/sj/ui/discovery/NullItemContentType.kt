/*
 * Content-type function that returns null for every item, whatever its value.
 */
package app.lorlavel.sj.ui.discovery

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
