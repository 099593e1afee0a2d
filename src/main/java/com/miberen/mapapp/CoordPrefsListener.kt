/*
 * Keeps the coordinate reference-system and coordinate-format list preferences consistent with
 * each other. bind registers this object as the change listener on both preferences and greys out
 * the format preference when the stored reference system is not lat/lon. Each change then goes
 * through onPreferenceChange into applyCoordChange. That method spots conflicting pairs, where the
 * reference system is lat/lon other than code 4326, or is code 27700, and the format is mgrs, nztm
 * or utm. It hands such pairs to the callback's applyCoordPref instead of accepting them. bind
 * must run first, or no conflict is detected.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.dialogs.MessageDialogFragment
import com.miberen.mapapp.util.ProcessPhoenix

/**
 * Handles coordinate preferences changes (internal and user interactions).
 */
class CoordPrefsListener(ctx: Context) : Preference.OnPreferenceChangeListener {

    /**
     * Supplied by the host through bind; applyCoordPref receives the rejected list preference, the
     * value it was about to take, and the key and stored value of the other preference it clashes
     * with.
     */
    interface PrefsCallback {
        fun findPreference2(key: CharSequence?): Preference?
        fun getSharedPreferences2(): SharedPreferences?
        fun applyCoordPref(pref: ListPreference, newVal: String, otherKey: String, otherVal: String)
    }

    /**
     * Only the application context is kept; it is used to load the "not available" summary text.
     */
    private val appContext = ctx.applicationContext

    private var formatPreference: Preference? = null
    private var refPreference: Preference? = null

    /**
     * Stays null until bind receives two non-null preferences; while null, applyCoordChange reads
     * no shared preferences and never reports a conflict, so every change is accepted.
     */
    private var callback: PrefsCallback? = null

    /**
     * Returns true only when the change was diverted to callback.applyCoordPref, meaning the new
     * value must not be stored; false lets the preference persist it.
     */
    private fun applyCoordChange(preference: Preference, newValue: Any): Boolean {
        val prefs = callback?.getSharedPreferences2()
        val key = preference.key
        val epsgProj = EpsgProjections.getInstance()

        when (key) {
            "pref_def_coord_ref" -> {
                if (newValue is String) {
                    val newSrsCode = AppHelper.prefixToSrsCode(newValue)
                    // Conflicting reference systems: any lat/lon code except 4326, plus 27700
                    // whether or not it is lat/lon. A new value mapping to 4326 never conflicts
                    // here.
                    if ((newSrsCode != 4326 && epsgProj.isLatLon(newSrsCode)) || newSrsCode == 27700) {
                        // An unset format reads as pref_def_coords_latlon, which is not one of the
                        // three grid formats, so it never conflicts.
                        val otherCoordFormatVal = prefs?.getString("pref_def_coord_format", "pref_def_coords_latlon")
                        if ("pref_def_coords_mgrs" == otherCoordFormatVal
                                || "pref_def_coords_nztm" == otherCoordFormatVal
                                || "pref_def_coords_utm" == otherCoordFormatVal) {
                            val listPreference = preference as ListPreference
                            callback?.applyCoordPref(
                                    listPreference,
                                    newValue,
                                    "pref_def_coord_format",
                                    otherCoordFormatVal
                            )
                            // Returning here also skips the format enable/disable block below, so
                            // the format preference keeps its previous state.
                            return true
                        }
                    }
                }

                // Reached only when there is no conflict. A non-lat/lon reference system disables
                // the format choice; a lat/lon one re-enables it and restores its current entry as
                // the summary.
                formatPreference?.apply {
                    if (newValue is String) {
                        if (!epsgProj.isLatLon(AppHelper.prefixToSrsCode(newValue))) {
                            isEnabled = false
                            summary = appContext.getString(ResourceIds2.coord_format_not_available)
                        } else {
                            isEnabled = true
                            summary = (this as ListPreference).entry
                        }
                    }
                }
            }
            "pref_def_coord_format" -> {
                // Only the three grid formats are checked; any other format value is accepted.
                if (newValue is String) {
                    if ("pref_def_coords_mgrs" == newValue
                            || "pref_def_coords_nztm" == newValue
                            || "pref_def_coords_utm" == newValue) {
                        // The stored reference system, read with epsg:4326 as its default, is
                        // checked with the same conflict test used for reference-system changes.
                        val otherCoordRefVal = prefs?.getString("pref_def_coord_ref", "epsg:4326")
                        if (otherCoordRefVal != null) {
                            val newSrsCode = AppHelper.prefixToSrsCode(otherCoordRefVal)
                            if ((newSrsCode != 4326 && epsgProj.isLatLon(newSrsCode)) || newSrsCode == 27700) {
                                callback?.applyCoordPref(preference as ListPreference, newValue, "pref_def_coord_ref", otherCoordRefVal)
                                return true
                            }
                        }
                    }
                }
            }
        }
        // No conflict: onPreferenceChange inverts this to true so the new value is saved.
        return false
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog; only the positive
     * button restarts.
     */
    private fun showLocaleDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(ResourceIds2.locale_change_restart_msg)
        builder.setPositiveButton(ResourceIds2.restart) { _, _ -> restartApp(context) }
        builder.setNegativeButton(android.R.string.ok, null)
        builder.create().show()
    }

    private fun restartApp(context: Context) {
        ProcessPhoenix.restart(context)
    }

    /**
     * Handler for the internal preference change handler to handle the custom locale preference.
     *
     * @param ctx needs to be an activity context!
     */
    fun handleLocalePref(ctx: Context, key: String) {
        // Any other key is ignored.
        if ("cb_custom_locale" == key) {
            showLocaleDialog(ctx)
        }
    }

    /**
     * Both preferences are stored even when one is null, but the listener and callback are only
     * set when both are present.
     */
    fun bind(format: Preference?, ref: Preference?, cb: PrefsCallback) {
        formatPreference = format
        refPreference = ref
        if (format != null && ref != null) {
            format.onPreferenceChangeListener = this
            ref.onPreferenceChangeListener = this
            callback = cb

            // check if we need to grey out the format pref
            val sharedPreferences = cb.getSharedPreferences2()
            // This initial check only ever disables the format preference; a missing stored value
            // leaves it as it is.
            val refsysPref = sharedPreferences?.getString(ref.key, null)
            if (refsysPref != null) {
                val srsCodeFromPref = AppHelper.prefixToSrsCode(refsysPref)
                if (!EpsgProjections.getInstance().isLatLon(srsCodeFromPref)) {
                    format.isEnabled = false
                    format.summary = appContext.getString(ResourceIds2.coord_format_not_available)
                }
            }
        }
    }

    /**
     * Does nothing when either the preference or the group is not found.
     */
    fun removePreferenceFromGroup(
        preferenceFragment: PreferenceFragmentCompat,
        rootPreference: String,
        keyToRemove: String
    ) {
        val prefToRemove = preferenceFragment.findPreference<Preference>(keyToRemove)
        prefToRemove?.let {
            preferenceFragment.findPreference<PreferenceGroup>(rootPreference)?.removePreference(prefToRemove)
        }
    }

    /**
     * Shows a message naming the attempted entry and the conflicting entry of the other
     * preference. It looks up the other preference through the callback, so it needs bind to have
     * run first.
     */
    fun showCoordMismatchDialog(
        pfrg: PreferenceFragmentCompat,
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        val idx = listPreference.findIndexOfValue(newValue)
        val thisEntries = listPreference.entries

        val otherPref = callback?.findPreference2(otherPrefKey) as ListPreference?
        val otherEntries = otherPref?.entries
        // The value -1 covers a missing other preference or an unknown value, making the guard
        // below fail so no dialog appears.
        val otherIdx = otherPref?.findIndexOfValue(otherVal) ?: -1

        // Both indices must lie inside their entry arrays; otherwise the dialog is silently
        // skipped.
        if (thisEntries != null && idx >= 0 && idx < thisEntries.size && otherEntries != null && otherIdx >= 0 && otherIdx < otherEntries.size) {
            val msg = pfrg.getString(
                ResourceIds2.coord_pref_conflict_msg,
                thisEntries[idx],
                otherEntries[otherIdx]
            )

            val mdlfrg = MessageDialogFragment()
            val args = Bundle()
            args.putString("msg", msg)
            // Message and button flag are passed to the dialog as fragment arguments under these
            // keys.
            args.putBoolean("bt.pos.visible", false)
            mdlfrg.arguments = args
            mdlfrg.show(pfrg.parentFragmentManager, "dlg")
        }
    }

    /**
     * Handle re-build of preferences' entries.
     *
     * When either the ref sys or the style for the layout of the coord has changed more than just the
     * active state for the ref sys preference need to be handled, i.e. the entries and entryValues have to change, too.
     *
     * @param preference The changed preference.
     * @param newValue The value the preference changed to.
     * @return true to update the state of the Preference with the new value, false otherwise if the preference has been handled separately.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Inverts the result, so a change handled as a conflict returns false and is not
        // persisted.
        return !applyCoordChange(preference, newValue)
    }
}
