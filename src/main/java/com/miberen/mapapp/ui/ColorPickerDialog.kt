/*
 * Shows a color palette in a dialog, passes the picked color to the fragment that opened it, then
 * closes. onCreateView inflates the layout, shows the palette as circles and registers the dialog
 * as its listener. It then applies any palette, selected color and default color found in the
 * arguments.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import colorpicker.ColorSelectListener
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds

class ColorPickerDialog : DialogFragment(), ColorSelectListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(ResourceIdTable.colorPaletteDialog, container, false)

        val colorPaletteView = view.findViewById<ColorPaletteView>(ResourceIds.colorPalette)
        colorPaletteView.displayMode = ColorPaletteView.DisplayMode.Circles
        colorPaletteView.colorSelectListener = this

        // Each key is optional; missing ones leave the palette's own values.
        arguments?.also { args ->
            if (args.containsKey("colorpalette")) {
                colorPaletteView.setColorPalette(args.getInt("colorpalette"))
            }

            if (args.containsKey("selected_color")) {
                colorPaletteView.setSelectedColor(args.getInt("selected_color"))
            }
            if (args.containsKey("def_color")) {
                colorPaletteView.defaultColor = args.getInt("def_color")
            }
        }

        return view
    }

    override fun onColorSelected(color: Int) {
        (targetFragment as? ColorSelectListener)?.onColorSelected(color)
        dismiss()
    }


    companion object {

    }
}
