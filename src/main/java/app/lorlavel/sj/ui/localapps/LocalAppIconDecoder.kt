/*
 * Decodes the icon file at the app's iconPath into a Compose ImageBitmap, or returns null when
 * BitmapFactory cannot decode it.
 */
package app.lorlavel.sj.ui.localapps

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.lorlavel.sj.localapps.LocalInstalledApp

internal fun decodeLocalAppIcon(app: LocalInstalledApp): ImageBitmap? = BitmapFactory.decodeFile(app.iconPath)?.asImageBitmap()
