/*
 * A data holder that groups one color with its "on" color and its container pair.
 */
package app.theme

import androidx.compose.ui.graphics.Color

data class ColorFamily(
        val color: Color,
        val onColor: Color,
        val colorContainer: Color,
        val onColorContainer: Color
)
