package colorpicker

/**
 * Told the colour picked in a colour palette ([com.miberen.mapapp.ui.ColorPaletteView],
 * [com.miberen.mapapp.ui.ColorPickerDialog]).
 */
fun interface ColorSelectListener {
    fun onColorSelected(color: Int)
}

/**
 * The style pages' name for a [ColorSelectListener]: a picked colour is handed to [onColorChanged].
 */
interface ColorPickerListener : ColorSelectListener {
    fun onColorChanged(color: Int) {}

    override fun onColorSelected(color: Int) = onColorChanged(color)
}
