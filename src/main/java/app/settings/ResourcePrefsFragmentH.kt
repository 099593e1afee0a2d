/*
 * Loads the preference XML DimenResIds.PREFS_RESOURCE_H and then refreshes the summaries shown on
 * that screen.
 */
package app.settings

import android.os.Bundle
import com.miberen.mapapp.DimenResIds

class ResourcePrefsFragmentH : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_RESOURCE_H)
        refreshSummaries(preferenceScreen)
    }
}
