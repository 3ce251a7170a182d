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
 * Unset roles such as onBackground and onSurface keep the Material light defaults, while the dark
 * scheme sets them to white.
 */
private val LightColors = lightColorScheme(
    primary = primaryGreen,
    onPrimary = Color.White,
    primaryContainer = LightCardBackground,
    onPrimaryContainer = Color.Black,
    secondary = PrimaryGreenLight,
    secondaryContainer = LightCardBackground,
    tertiary = primaryGreen,
    background = lightBackground,
    surface = LightSurface,
    error = Danger,
    outline = primaryGreen,
    surfaceContainer = LightSurface,
    surfaceContainerHigh = lightBackground,
    surfaceContainerLow = Color(0xFFFFFFFF),
)

private val DarkColors = darkColorScheme(
    primary = primaryGreen,
    onPrimary = Color.White,
    primaryContainer = PrimaryGreenDark,
    onPrimaryContainer = Color.White,
    secondary = PrimaryGreenLight,
    secondaryContainer = Color(0xFF1F2937),
    tertiary = primaryGreen,
    background = DarkBackground,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = Color.White,
    error = Danger,
    outline = Color(0xFF475569),
    surfaceContainer = DarkSurfaceVariant,
    surfaceContainerHigh = DarkSurface,
    surfaceContainerLow = DarkBackground,
)

/**
 * small and medium share 8dp, so components using either role get identical corners.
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
    val colorScheme = when {
        // Dynamic schemes need Android 12 (API 31); on older devices dynamicColor is ignored and
        // the fixed schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // dynamicColor defaults to false, so callers get these fixed green schemes unless they opt
        // in.
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AppShapes,
        typography = appTypography,
        content = content,
    )
}
