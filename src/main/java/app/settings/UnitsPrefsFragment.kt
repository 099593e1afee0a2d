/*
 * Settings screen for units and coordinate formats. It loads the preference XML, fills the list
 * summaries, and on change parses the stored unit strings into UnitFormatter's integer settings.
 * The coordinate format and reference preferences are bound to CoordPrefsListener only when more
 * than one reference option exists. Otherwise the reference preference is removed from its
 * category.
 */
package app.settings

import app.util.AppLog
import app.util.UnitFormatter
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.CoordPrefsListener
import com.miberen.mapapp.DimenResIds

import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory

class UnitsPrefsFragment : BasePrefsFragment(), CoordPrefsListener.PrefsCallback {

    private lateinit var prefUtils: CoordPrefsListener

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The base class refreshes the changed summary first, before the value is applied to
        // UnitFormatter.
        super.onSharedPreferenceChanged(sharedPreferences, key)

        if (sharedPreferences != null && key != null) {
            if (key == "cb_units_list") {
                val unitsStr = sharedPreferences.getString("cb_units_list", null)
                if (unitsStr != null) {
                    try {
                        // The list stores its value as a string. A non-numeric value is logged and
                        // leaves unitSystem unchanged.
                        UnitFormatter.unitSystem = unitsStr.toInt()
                    } catch (e: NumberFormatException) {
                        AppLog.logErrorTagged(e)
                    }
                }
            } else if (key == "cb_units_compass_list") {
                // Here the try also covers the read, so any NumberFormatException from it is
                // logged the same way.
                try {
                    val unitsStr = sharedPreferences.getString("cb_units_compass_list", null)
                    if (unitsStr != null) {
                        UnitFormatter.compassUnit = unitsStr.toInt()
                    }
                } catch (e: NumberFormatException) {
                    AppLog.logErrorTagged(e)
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.unitsPreferences)

        refreshSummaries(preferenceScreen)
        // Assigned here; applyCoordPref uses it, so it must be set before a coordinate callback
        // can arrive.
        prefUtils = CoordPrefsListener(requireContext())
        val coordFormat = resources.getIntArray(ArrayResIds.coordReferenceIds)
        // Binding happens only when the reference array has at least two entries. With one or
        // none, the reference choice is removed instead.
        if (coordFormat.size > 1) {
            val prefFormat = findPreference<Preference>("pref_def_coord_format")
            val prefRef = findPreference<Preference>("pref_def_coord_ref")
            if (prefFormat != null && prefRef != null) {
                prefUtils.bind(prefFormat, prefRef, this)
            }
        } else {
            val prefcatCoordFormat = preferenceManager.findPreference<PreferenceCategory>("pref_cat_format_coordinates")
            val prefRef = preferenceManager.findPreference<ListPreference>("pref_def_coord_ref")
            if (prefRef != null) {
                // If the category is missing, the safe call skips the removal.
                prefcatCoordFormat?.removePreference(prefRef)
            }
        }
    }

    /**
     * A null key returns null without a lookup.
     */
    override fun findPreference2(key: CharSequence?): Preference? = key?.let { findPreference(it) }

    override fun getSharedPreferences2(): SharedPreferences? {
        return preferenceScreen.sharedPreferences
    }

    override fun applyCoordPref(
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        // The mismatch dialog is handled by the shared listener, with this fragment as the host.
        prefUtils.showCoordMismatchDialog(this, listPreference, newValue, otherPrefKey, otherVal)
    }
}
