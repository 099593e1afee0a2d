/*
 * Preference screen for navigation route styling, in which the color item opens a palette color
 * picker instead of the default dialog. A picked color is stored under
 * "pref_route_nav_style_color" and the item's swatch is updated. The host
 * V11RouteNavigationStylePreferenceActivity then receives the color so it can recolor its preview
 * overlay.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.Preference
import navigation.RouteNavOverlay
import app.settings.BasePrefsFragment
import app.util.DialogHelper
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.ui.ColorPickerDialog
import colorpicker.ColorPickerListener

class V11RouteNavigationStylePreferenceFragment : BasePrefsFragment(), ColorPickerListener {
    override fun onColorSelected(color: Int) {
        preferenceManager.sharedPreferences?.edit()?.putInt("pref_route_nav_style_color", color)?.apply()

        //update the preference for it to show the color
        //AND update the karte
        val pref = preferenceManager.findPreference<ColorPalettePreference>("pref_route_nav_style_color")
        pref?.updateColor()
        // The cast throws if this fragment is hosted by any other activity.
        val a = activity as V11RouteNavigationStylePreferenceActivity
        a.setRouteColor(color)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.routeNavStylePrefs)
        refreshSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if(preference.key == "pref_route_nav_style_color") {
            val ctx = requireContext()
            val sp = preferenceManager.sharedPreferences

            val pickerDlg = ColorPickerDialog()
            val args = Bundle()
            args.putInt("colorpalette", ArrayResIds.paletteNavArray)
            // The overlay's default color is both the fallback when nothing is stored and the
            // picker's def_color.
            val defColor = RouteNavOverlay.defaultColor(ctx)

            val color = sp?.getInt(preference.key, defColor) ?: defColor

            // A stored value of -1 leaves selected_color out of the arguments.
            if (color != -1) {
                args.putInt("selected_color", color)
            }
            args.putInt("def_color", defColor)

            pickerDlg.arguments = args
            pickerDlg.setTargetFragment(this, 0)
            DialogHelper.showChildDialog(this, pickerDlg)
        } else {
            // Every other preference uses the base fragment's dialog handling.
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
