package app.lorlavel.sj.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * [success] repeats this value as its own literal, so changing [primaryGreen] leaves [success]
 * unchanged.
 */
val primaryGreen = Color(0xFF00C853)
val primaryGreenLight = Color(0xFFA0E0A0)
val primaryGreenDark = Color(0xFF009A40)

val lightBackground = Color(0xFFF0FFF0)
val lightSurface = Color(0xFFFFFFFF)
val lightCardBackground = Color(0xFFF0FFF0)

val darkBackground = Color(0xFF121212)
val darkSurface = Color(0xFF1E1E1E)
val darkSurfaceVariant = Color(0xFF2C2C2C)

val textPrimary = Color(0xFF000000)
val textSecondary = Color(0xFF666666)
val textGray = Color(0xFF999999)

val tagBackground = Color(0xFFF5F5F5)
/**
 * Tag border and text alias primaryGreen and follow any change to it.
 */
val tagBorder = primaryGreen
val tagText = primaryGreen

val success = Color(0xFF00C853)
val warning = Color(0xFFFFC107)
val danger = Color(0xFFF44336)
