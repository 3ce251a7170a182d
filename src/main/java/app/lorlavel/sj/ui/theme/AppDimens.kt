package app.lorlavel.sj.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 统一尺寸与间距常量。
 */
object AppDimens {
    /**
     * cardRadius and ControlRadius below equal the 12dp extraLarge corner in AppShapes, so change
     * them together.
     */
    val screenPadding = 20.dp
    val sectionGap = 16.dp
    val cardPadding = 16.dp
    val cardRadius = 12.dp
    val ControlRadius = 12.dp
    val ItemSpacing = 10.dp
    val CompactGap = 8.dp
    val SmallPadding = 8.dp
}
