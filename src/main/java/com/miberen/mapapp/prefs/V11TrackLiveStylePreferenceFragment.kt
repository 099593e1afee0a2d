/*
 * Presents the live track style preferences and replaces the default dialog for the color
 * preference with a palette color picker. Picking a color stores it, updates how the color
 * preference shows it and refreshes the host activity's map preview.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import colorpicker.ColorSelectListener as ColorSelectionListener
import app.settings.BasePrefsFragment
import app.util.DialogHelper
import com.miberen.mapapp.R.array as ArrayIds
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.ui.ColorPickerDialog

/**
 * Live track style preferences.
 */
class V11TrackLiveStylePreferenceFragment : BasePrefsFragment(), ColorSelectionListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.prefsXml)
        // Summaries are filled in once the preferences have been loaded from the resource.
        refreshSummaries(preferenceScreen)
    }

    /**
     * The host activity must be V11TrackLiveStylePreferenceActivity, because the cast below throws
     * otherwise.
     */
    override fun onColorSelected(color: Int) {
        preferenceManager.sharedPreferences?.edit()?.putInt("pref_live_track_style_color", color)?.apply()

        val pref = preferenceManager.findPreference<ColorPalettePreference>("pref_live_track_style_color")
        pref?.updateColor()
        (activity as V11TrackLiveStylePreferenceActivity).refreshMapPreview()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val key = preference.key

        // For the color key, the picker gets the palette array, the resource default color and the
        // stored color, but only when one exists (-1 is read as none). This fragment is set as the
        // target and implements the color listener. All other keys use the base dialog.
        if ("pref_live_track_style_color" == key) {
            val ctx = requireContext()
            val sharedPrefs = preferenceManager.sharedPreferences
            val fragment = ColorPickerDialog()
            val b = Bundle()
            b.putInt("colorpalette", ArrayIds.colorPalette)
            if (sharedPrefs != null) {
                val existingColor = sharedPrefs.getInt(key, -1)
                if (existingColor != -1) {
                    b.putInt("selected_color", existingColor)
                }
            }
            b.putInt("def_color", ContextCompat.getColor(ctx, ColorIds.defaultColor))
            fragment.arguments = b
            fragment.setTargetFragment(this, 0)
            DialogHelper.showChildDialog(this, fragment)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

}
