/*
 * Holds optional error text for the URL and target path, plus an overall validity flag.
 */
package app.lorlavel.sj.ui.download

internal data class DownloadValidation(
    val urlError: String?,
    val targetPathError: String?,
    val valid: Boolean,
)
