/*
 * Holds three fixed composable slots as shared lambda values: a bold 18sp title in textPrimary, a
 * back-arrow icon tinted primaryGreen, and a white 14sp button label.
 */
package app.lorlavel.sj.ui.home2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.lorlavel.sj.ui.theme.primaryGreen
import app.lorlavel.sj.ui.theme.textPrimary

/**
 * 用于优化 lambda 的复用（避免每次重组都创建新的对象）。
 */
object Home2ScreenSingletons {
    /**
     * The title string is a literal in code rather than a string resource.
     */
    internal val connectTvTitle: @Composable () -> Unit = {
        Text(
            text = "\u8fde\u63a5\u7535\u89c6",
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The AutoMirrored arrow flips with layout direction, so it points the right way in
     * right-to-left locales.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u8fd4\u56de",
            tint = primaryGreen
        )
    }

    /**
     * The RowScope receiver lets this lambda fill a content slot that lays out its children in a
     * row, such as a button's.
     */
    internal val connectButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u8fde\u63a5",
            color = Color.White,
            fontSize = 14.sp
        )
    }
}
