/*
 * Preference screen for track style that swaps the default dialog of the track color entry for a
 * palette color picker. The picker reports the chosen color back through onColorChanged. That
 * method stores the color, redraws the color preference and refreshes the host's map preview.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import colorpicker.ColorPickerListener
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.ui.ColorPickerDialog
import app.settings.BasePrefsFragment
import app.util.DialogHelper

class V11TrackStylePreferenceFragment : BasePrefsFragment(), ColorPickerListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.trackStylePreferences)
        refreshSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if ("pref_track_style_color" == preference.key) {
            val ctx = requireContext()
            val prefs: SharedPreferences? = preferenceManager.sharedPreferences

            val pickerFrg = ColorPickerDialog()
            val b = Bundle()
            b.putInt("colorpalette", ArrayResIds.colorPalette)

            // -1 marks "no stored color". In that case no selected_color is passed, and the picker
            // only receives the palette and def_color.
            val selectedColor = prefs?.getInt("pref_track_style_color", -1) ?: -1
            if (selectedColor != -1) {
                b.putInt("selected_color", selectedColor)
            }
            b.putInt("def_color", ContextCompat.getColor(ctx, ColorIds.defaultTrackColor))
            pickerFrg.arguments = b
            // Registering this fragment as target lets the picker find its listener.
            pickerFrg.setTargetFragment(this, 0)
            DialogHelper.showChildDialog(this, pickerFrg)
            // Returning early skips super, so the standard dialog for this key is never shown.
            return
        }

        super.onDisplayPreferenceDialog(preference)
    }

    override fun onColorChanged(color: Int) {
        val preferenceManager = preferenceManager
        // If the manager has no SharedPreferences, the safe-call chain writes nothing.
        preferenceManager.sharedPreferences?.edit()?.putInt("pref_track_style_color", color)?.apply()

        val colorPref: ColorPalettePreference? = preferenceManager.findPreference("pref_track_style_color")
        colorPref?.updateColor()

        val a = activity
        // Only that host activity has its preview refreshed; any other host just keeps the stored
        // color.
        if (a is V11TrackStylePreferenceActivity) {
            a.refreshMapPreview()
        }
    }
}
