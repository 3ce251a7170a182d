/*
 * Pairs a remote key with the vector icon drawn for it.
 */
package app.lorlavel.sj.ui.remote

import androidx.compose.ui.graphics.vector.ImageVector

internal data class KeyAction(
    val key: RemoteKey,
    val icon: ImageVector,
)
