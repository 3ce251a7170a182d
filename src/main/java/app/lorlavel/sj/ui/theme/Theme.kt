/*
 * Chooses a Material 3 color scheme and wraps the given content in MaterialTheme with fixed shapes
 * and default typography. The fixed light and dark schemes come from the palette in Color.kt, and
 * wallpaper-based dynamic colors are used only when requested on Android 12 (API 31) or later.
 */
package app.lorlavel.sj.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Roles not set here, such as onBackground and onSurface, keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = primaryGreen,
    onPrimary = Color.White,
    primaryContainer = lightCardBackground,
    onPrimaryContainer = Color.Black,
    secondary = primaryGreenLight,
    secondaryContainer = lightCardBackground,
    tertiary = primaryGreen,
    background = lightBackground,
    surface = lightSurface,
    error = danger,
    outline = primaryGreen,
    surfaceContainer = lightSurface,
    surfaceContainerHigh = lightBackground,
    surfaceContainerLow = Color(0xFFFFFFFF),
)

/**
 * Unlike the light scheme, onBackground and onSurface are set to white here, and
 * secondaryContainer and outline use literals outside the palette.
 */
private val DarkColors = darkColorScheme(
    primary = primaryGreen,
    onPrimary = Color.White,
    primaryContainer = primaryGreenDark,
    onPrimaryContainer = Color.White,
    secondary = primaryGreenLight,
    secondaryContainer = Color(0xFF1F2937),
    tertiary = primaryGreen,
    background = darkBackground,
    onBackground = Color.White,
    surface = darkSurface,
    onSurface = Color.White,
    error = danger,
    outline = Color(0xFF475569),
    surfaceContainer = darkSurfaceVariant,
    surfaceContainerHigh = darkSurface,
    surfaceContainerLow = darkBackground,
)

/**
 * The 12dp extraLarge corner matches AppDimens.cardRadius and controlRadius.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(10.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

private val appTypography = Typography()

/** 根据系统深色模式和动态取色选项选择应用主题。 */
@Composable
fun AdbManagerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The dynamic branch is tested first, so it overrides both fixed schemes. On older devices it
    // falls through: with dynamicColor true, API 30 and darkTheme true, DarkColors is chosen.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    // Only the color scheme depends on the mode and the API level.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AppShapes,
        typography = appTypography,
        content = content,
    )
}
