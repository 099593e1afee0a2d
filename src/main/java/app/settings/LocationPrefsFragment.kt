/*
 * Builds the location settings screen and appends the settings screen of the currently selected
 * location provider. updateLocationProviderPrefs runs at creation and again whenever
 * "location_provider_typeid" changes. Each run first removes the provider screen added before, so
 * repeated changes do not stack screens. The altitude summary is refreshed after each rebuild and
 * on every resume.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.DimenResIds
import app.util.AltitudeLabels
import app.util.AppLog

class LocationPrefsFragment : BasePrefsFragment() {

    /**
     * Does nothing while the fragment has no context. Otherwise the summary text comes from
     * AltitudeLabels.
     */
    private fun updateAltitudeSummary() {
        context?.also { ctx ->
            findPreference<PreferenceScreen>("ps_cat_trackingservice_altitudes")?.let {
                it.summary = AltitudeLabels.getAltitudeLabel(ctx)
            }
        }
    }

    private fun updateLocationProviderPrefs() {
        try {
            val ctx: Context = requireContext()
            val sp = preferenceManager.sharedPreferences

            val psLocProvider = findPreference<PreferenceScreen>("ps_loc_provider_settings")
            // remove the provider settings screen added before
            psLocProvider?.also {
                preferenceScreen.removePreference(it)
            }


            AppHelper.getLocationProviderInstance(ctx).also { locProvider ->
                locProvider.getProvider()?.also { prov ->
                    prov.init(ctx)
                    val prefsXmlRes = prov.getPrefsXmlRes()
                    // -1 means the provider has no preference XML, so nothing is added and its
                    // summary and icon are not applied.
                    if (prefsXmlRes != -1) {
                        addPreferencesFromResource(prefsXmlRes)

                        // Looked up again after adding the XML, because the new screen replaces
                        // the one removed above under the same key.
                        val psLocProvider = findPreference<PreferenceScreen>("ps_loc_provider_settings")
                        prov.getSummary(ctx)?.also {
                            psLocProvider?.summary = it
                        }
                        prov.getIconRes(ctx).also {
                            if (it != -1) psLocProvider?.icon = ContextCompat.getDrawable(ctx, it)
                        }
                    }
                }

                // When the provider reports MSL altitudes, "pkey_ts_alts_in_msl" is forced to
                // false.
                sp?.also { sharedPrefs ->
                    if (locProvider.altitudeReference == AltitudeReference.MSL) {
                        sharedPrefs.edit().putBoolean("pkey_ts_alts_in_msl", false).apply()
                    }
                }
            }

            updateAltitudeSummary()

        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_LOCATION)
        updateLocationProviderPrefs()
        // Summaries are refreshed after the provider's preferences have been added, so those
        // preferences are already on the screen passed in.
        refreshSummaries(preferenceScreen)
    }

    override fun onResume() {
        super.onResume()
        updateAltitudeSummary()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            super.onSharedPreferenceChanged(sharedPreferences, key)

            // Only a change of provider type rebuilds the provider section. Other keys are handled
            // by the base class alone.
            when (key) {
                "location_provider_typeid" -> {
                    updateLocationProviderPrefs()
                }
            }
        }
    }


    companion object {
    }
}
