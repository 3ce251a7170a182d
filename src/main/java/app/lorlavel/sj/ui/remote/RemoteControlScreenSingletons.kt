/*
 * Holds fixed composable lambdas for the remote control screen: the title, back icon, section
 * headers, center key label and a preview. Because they are vals of an object, each lambda is
 * created once and the same instance is reused wherever it is passed.
 */
package app.lorlavel.sj.ui.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.lorlavel.sj.ui.components.SectionHeader

object RemoteControlScreenSingletons {
    /**
     * Stacks the main title above a smaller subtitle drawn in bodySmall with the theme's
     * onSurfaceVariant color.
     */
    internal val title: @Composable () -> Unit = {
        Column {
            Text("虚拟遥控器")
            Text(
                text = "发送物理按键到目标设备",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回")
    }

    /**
     * The section header lambdas use a LazyItemScope receiver, so they fit as item content in a
     * lazy list.
     */
    internal val commonSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("常用操作")
    }

    internal val directionSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("方向键", "适合电视、盒子和无触控设备")
    }

    internal val volumeSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("音量控制")
    }

    internal val mediaSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("媒体控制")
    }

    internal val powerSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("电源")
    }

    /**
     * The RowScope receiver lets this serve as row content, such as a button body, showing the
     * center key's label in titleMedium.
     */
    internal val centerKeyContent: @Composable RowScope.() -> Unit = {
        Text(RemoteKey.Center.label, style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Renders the screen with a default state whose status is Idle, and with back and press
     * handlers that do nothing.
     */
    internal val previewContent: @Composable () -> Unit = {
        RemoteControlContent(
            state = RemoteControlUiState(),
            onBack = {},
            onPress = {},
        )
    }
}
