package app.theme

import androidx.compose.ui.graphics.Color

/**
 * [ThemeColors] for Kotlin callers: its colours are Compose [Color]s (the Java class hands out their packed values).
 */
object ComposeThemeColors {

    /** Light gray when the flag is set, dark gray otherwise. */
    fun pickBackground(isDarkTheme: Boolean): Color = Color(ThemeColors.INSTANCE.pickBackground(isDarkTheme).toULong())
}
