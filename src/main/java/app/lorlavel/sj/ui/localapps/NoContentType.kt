/*
 * A content-type function that returns null for any item.
 */
package app.lorlavel.sj.ui.localapps

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
