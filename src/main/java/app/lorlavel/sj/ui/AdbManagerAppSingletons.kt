/*
 * Shared composable lambdas for the connect-first hint dialog: a title, a message, and two button
 * labels. Each is built once as a val and handed around by reference.
 */
package app.lorlavel.sj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import app.lorlavel.sj.ui.theme.textGray
import app.lorlavel.sj.ui.theme.textPrimary

object AdbManagerAppSingletons {

    // AdbManagerApp 中复用的 @Composable lambda，各自只保留一个实例
    internal val hintTitle: @Composable () -> Unit = {
        Text(
            text = "提示",
            style = MaterialTheme.typography.titleMedium,
            color = textPrimary,
        )
    }

    internal val connectFirstMessage: @Composable () -> Unit = {
        Text(
            text = "请先连接电视后再使用此功能",
            color = textGray,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * The RowScope receiver lets this fill a button's content slot. The text is white, whereas the
     * cancel label sets no color and takes the surrounding content color.
     */
    internal val goConnectButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "去连接",
            color = Color.White,
        )
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }
}
