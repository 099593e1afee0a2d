/*
 * Loads the marker preferences and queries the map-marker categories from the cached source; any
 * failure there is logged. It then removes the text-size list and refreshes summaries.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import app.util.AppLog
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.MapAppSpecificsProvider
import RequestSystem.Category

class MarkerPrefsFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_MARKER)

        try {
            val ctx = activity
            val app = MapAppSpecificsProvider.get(ctx)
            // With no activity, the !! throws. The exception is caught below, so the removal and
            // refresh still run.
            val catSrc = app.getCachedSource(ctx!!)
            val overlays = catSrc.listFor(Category.Kind.MapMarker)
            if (!overlays.isNullOrEmpty()) {
                for (cat in overlays) {
                    // the marker categories are not used here
                }
            }

        } catch (e: Exception) {
            AppLog.logError(e)
        }

        // "mrkr.textsize" is removed whenever present, before summaries are refreshed, so it gets
        // no summary update.
        val pfText = findPreference<ListPreference>("mrkr.textsize")
        if (pfText != null) {
            val root = preferenceScreen
            root.removePreference(pfText)
        }
        refreshSummaries(preferenceScreen)
    }
}
