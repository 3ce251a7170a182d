package app.lorlavel.sj.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 统一尺寸与间距常量。
 */
object AppDimens {
    /**
     * cardRadius and controlRadius below equal the 12dp extraLarge corner in AppShapes, so change
     * them together.
     */
    val screenPadding = 20.dp
    val sectionGap = 16.dp
    val cardPadding = 16.dp
    val cardRadius = 12.dp
    val controlRadius = 12.dp
    val itemSpacing = 10.dp
    val compactGap = 8.dp
    val smallPadding = 8.dp
}
