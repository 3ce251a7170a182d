package app.lorlavel.sj.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** The name the document picker gives [uri], else the last part of its path, else [fallback]. */
fun Context.pickedDocumentName(uri: Uri, fallback: String): String = runCatching {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: fallback

/** Copies the picked document into [file]. */
fun Context.copyPickedDocument(uri: Uri, file: File): File {
    val input = contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
    input.use { source -> file.outputStream().use { source.copyTo(it) } }
    return file
}
