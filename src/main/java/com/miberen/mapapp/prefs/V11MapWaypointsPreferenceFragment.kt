/*
 * Loads the waypoint preference screen, fills its summaries, and labels the waypoint size slider
 * with the scale factor. updateSizeSummary reads that factor through RouteStylePrefs. The activity
 * calls it again after "wp.size_100" changes.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.RouteStylePrefs
import app.settings.BasePrefsFragment
import java.text.DecimalFormat

class V11MapWaypointsPreferenceFragment : BasePrefsFragment() {

    /**
     * The "x" is a literal suffix, so a scale of 1.5 shows "1.5x" and 2 shows "2.0x".
     */
    private val summaryFormat = DecimalFormat("#0.0x")

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.prefs_map_waypoints)
        refreshSummaries(preferenceScreen)
        updateSizeSummary()
    }

    fun updateSizeSummary() {
        // Does nothing while the fragment has no context.
        context?.let { ctx ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val scale = RouteStylePrefs.getWaypointScale(prefs)
            findPreference<SeekBarPreference>("wp.size_100")?.summary = summaryFormat.format(scale)
        }
    }
}
