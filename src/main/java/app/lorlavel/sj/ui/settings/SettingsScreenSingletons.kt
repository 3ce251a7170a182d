/*
 * Holds fixed Compose UI pieces for the settings screen as lambdas in an object, so each one is
 * created once and the same instance is reused wherever it is passed. The section lambdas have a
 * LazyItemScope receiver, so they fit as item content in a lazy list. The plain text lambdas take
 * no receiver and fit parameterless composable slots.
 */
package app.lorlavel.sj.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.lorlavel.sj.ui.components.SectionHeader

/**
 * Shared composable lambdas used by the settings screen: section headers,
 * field labels and a preview of the settings content.
 */
object SettingsScreenSingletons {
    internal val title: @Composable () -> Unit = {
        Text("\u8bbe\u7f6e")
    }

    /**
     * Passes SectionHeader two strings, a title and a subtitle, unlike aboutSection.
     */
    internal val connectionSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u8fde\u63a5\u53c2\u6570", "ADB \u8fde\u63a5\u9ed8\u8ba4\u503c")
    }

    internal val portLabel: @Composable () -> Unit = {
        Text("\u7aef\u53e3")
    }

    internal val connectTimeoutSuffix: @Composable () -> Unit = {
        Text("\u79d2")
    }

    /**
     * This is identical to connectTimeoutSuffix but kept as a separate instance, so either can
     * change without affecting the other.
     */
    internal val discoveryTimeoutSuffix: @Composable () -> Unit = {
        Text("\u79d2")
    }

    /**
     * The example is a CIDR range. A /24 fixes the first 24 bits, leaving 256 addresses.
     */
    internal val scanRangePlaceholder: @Composable () -> Unit = {
        Text("\u4f8b\u5982 10.43.180.0/24")
    }

    internal val mirrorSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u5c4f\u5e55\u955c\u50cf", "\u6e05\u6670\u5ea6\u4e0e\u6d41\u7545\u5ea6")
    }

    internal val appearanceSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u5916\u89c2", "\u4e3b\u9898\u663e\u793a\u65b9\u5f0f")
    }

    internal val dataSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u6570\u636e\u7ba1\u7406", "\u672c\u673a\u6570\u636e")
    }

    /**
     * Only a title string is passed here, so the header gets no second argument.
     */
    internal val aboutSection: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u5173\u4e8e")
    }

    // Settings content with default state and no-op callbacks.
    internal val previewContent: @Composable () -> Unit = {
        SettingsContent(
            state = SettingsUiState(),
            onPortChange = { },
            onConnectTimeoutChange = { },
            onDiscoveryTimeoutChange = { },
            onSubnetChange = { },
            onThemeModeChange = { },
            onQualityPresetChange = { },
            onClearHistory = { },
            onClearAll = { },
        )
    }
}
