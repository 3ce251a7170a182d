package app.lorlavel.sj.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Success repeats this value as its own literal, so changing primaryGreen leaves Success
 * unchanged.
 */
val primaryGreen = Color(0xFF00C853)
val PrimaryGreenLight = Color(0xFFA0E0A0)
val PrimaryGreenDark = Color(0xFF009A40)

val lightBackground = Color(0xFFF0FFF0)
val LightSurface = Color(0xFFFFFFFF)
val LightCardBackground = Color(0xFFF0FFF0)

val DarkBackground = Color(0xFF121212)
val DarkSurface = Color(0xFF1E1E1E)
val DarkSurfaceVariant = Color(0xFF2C2C2C)

val textPrimary = Color(0xFF000000)
val TextSecondary = Color(0xFF666666)
val textGray = Color(0xFF999999)

val TagBackground = Color(0xFFF5F5F5)
/**
 * Tag border and text alias primaryGreen and follow any change to it.
 */
val TagBorder = primaryGreen
val TagText = primaryGreen

val Success = Color(0xFF00C853)
val Warning = Color(0xFFFFC107)
val Danger = Color(0xFFF44336)
