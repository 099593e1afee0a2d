/*
 * Holds the Compose state for an altitude-reference picker: the choices, the selected one and a
 * status label. The choices are built once in init from the location provider's current reference.
 * With WGS84, two entries are offered and the "pkey_ts_alts_in_msl" preference picks the selected
 * one. Otherwise a single fixed MSL entry is shown. selectAltitudeSetting moves the selection and,
 * only when two choices exist, saves the preference and refreshes the label.
 */
package com.miberen.mapapp.jpc

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import app.util.AltitudeLabels
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppHelper

class AltitudeSettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Assigned in init and used again when a selection is saved.
     */
    private val prefs: SharedPreferences

    val altSettings = mutableStateListOf<AltitudeSettingInfo>()

    val selectedSetting = mutableStateOf<AltitudeSettingInfo?>(null)

    val statusText = mutableStateOf("")

    init {
        val application = app.applicationContext
        prefs = PreferenceManager.getDefaultSharedPreferences(application)

        // Defaults to false, so WGS84 is selected until the user has picked MSL.
        val inMsl = prefs.getBoolean("pkey_ts_alts_in_msl", false)

        val currentRef = AppHelper.getLocationProviderInstance(application).altitudeReference
        if (currentRef == AltitudeReference.WGS84) {
            altSettings.add(AltitudeSettingInfo("WGS84", AltitudeReference.WGS84, !inMsl))
            altSettings.add(AltitudeSettingInfo("MSL (EGM96)", AltitudeReference.MSL, inMsl))

            // Index 1 is the MSL entry because of the order of the two adds above.
            selectedSetting.value = if(inMsl) altSettings[1] else altSettings[0]
        } else {
            altSettings.add(AltitudeSettingInfo("MSL (NMEA)", AltitudeReference.MSL, true))
            selectedSetting.value = altSettings[0]
        }

        statusText.value = AltitudeLabels.getAltitudeLabel(application)
    }

    /**
     * Set altitude setting either to 'in MSL' or in 'WGS84'.
     */
    fun selectAltitudeSetting(altSetting: AltitudeSettingInfo) {
        selectedSetting.value = altSetting

        // A single entry means the provider is not on WGS84, so nothing is saved and the
        // preference keeps its old value.
        if (altSettings.size > 1) {
            // Stores true only for the MSL choice and false for WGS84.
            prefs.edit().putBoolean("pkey_ts_alts_in_msl", altSetting.altitudeReference == AltitudeReference.MSL).apply()

            statusText.value = AltitudeLabels.getAltitudeLabel(getApplication<Application>().applicationContext)
        }
    }

    /**
     * Data class for altitude reference setting.
     *
     * @param label The label to use.
     * @param altitudeReference The [AltitudeReference].
     */
    data class AltitudeSettingInfo(
        val label: String,
        val altitudeReference: AltitudeReference,
        val selected: Boolean
    )
}
