package app.theme

import androidx.compose.material3.Typography

/**
 * The text styles of [MapAppTheme]: Material 3's defaults.
 */
object ThemeTypography {
    fun typography() = Typography()
}
