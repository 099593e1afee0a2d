package app.theme

import androidx.compose.material3.Typography

/** The type scale of the app's Compose screens: Material 3's defaults. */
object ThemeTypography {
    fun typography(): Typography = Typography()
}
