/*
 * Loads the simple preferences XML, refreshes its summaries and forwards preference changes to the
 * base class.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import com.miberen.mapapp.DimenResIds

class SimplePrefsFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_SIMPLE)
        refreshSummaries(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Calls with null preferences or a null key, which Android sends when preferences are
        // cleared, are dropped instead of forwarded.
        if (sharedPreferences != null && key != null) {
            super.onSharedPreferenceChanged(sharedPreferences, key)
        }
    }
}
