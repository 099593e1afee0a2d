/*
 * Preference screen for route styling, in which the color item opens a palette color picker. A
 * picked color is saved under "pref_route_style_color" and the item's swatch is refreshed. The
 * host V11RouteStylePreferenceActivity is then asked to redraw its preview through
 * refreshMapPreview, and it is not given the color itself.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import app.settings.BasePrefsFragment
import app.util.DialogHelper
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.ui.ColorPickerDialog
import colorpicker.ColorPickerListener

class V11RouteStylePreferenceFragment : BasePrefsFragment(), ColorPickerListener {
    override fun onColorSelected(color: Int) {
        preferenceManager.sharedPreferences?.edit()?.putInt("pref_route_style_color", color)?.apply()

        //update the preference for it to show the color
        //AND update the karte
        val pref = preferenceManager.findPreference<ColorPalettePreference>("pref_route_style_color")
        pref?.updateColor()
        // The cast throws if this fragment is hosted by any other activity.
        val a = activity as V11RouteStylePreferenceActivity
        a.refreshMapPreview()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.routeStylePrefs)
        refreshSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if(preference.key == "pref_route_style_color") {
            val ctx = requireContext()
            val sp = preferenceManager.sharedPreferences

            val pickerDlg = ColorPickerDialog()
            val args = Bundle()
            // Uses the style palette, not the navigation palette.
            args.putInt("colorpalette", ArrayResIds.paletteStyleArray)
            // -1 stands for no stored color; the picker then gets no selected_color and only the
            // def_color from the defaultColor resource.
            val color = sp?.getInt(preference.key, -1) ?: -1

            if (color != -1) {
                args.putInt("selected_color", color)
            }
            args.putInt("def_color", ContextCompat.getColor(ctx, ColorIds.defaultColor))

            pickerDlg.arguments = args
            pickerDlg.setTargetFragment(this, 0)
            DialogHelper.showChildDialog(this, pickerDlg)
        } else {
            // Every other preference uses the base fragment's dialog handling.
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
