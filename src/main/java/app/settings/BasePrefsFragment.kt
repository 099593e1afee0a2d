/*
 * Keeps each list preference's summary set to its selected entry. The change listener is
 * registered in onResume and removed in onPause, so updates arrive only while the screen is
 * active. Each change refreshes the summary for that key, and subclasses call refreshSummaries to
 * fill the whole tree once.
 */
package app.settings

import app.util.AppLog
import com.miberen.mapapp.AppResources2
import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup

abstract class BasePrefsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key names no preference, so nothing is refreshed.
        key ?: return

        try {
            val pref = findPreference<Preference>(key)
            pref?.let {
                refreshSummary(it)
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            val msg = e.message ?: getString(AppResources2.StringRes.genericError)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    private fun refreshSummary(pref: Preference?) {
        // Only ListPreference summaries are changed. Other types keep whatever summary they
        // already have.
        if (pref is ListPreference) {
            pref.summary = pref.entry
        }
    }

    protected fun refreshSummaries(pg: PreferenceGroup) {
        for (i in 0 until pg.preferenceCount) {
            val pref = pg.getPreference(i)
            if (pref is PreferenceGroup) {
                // Nested groups are walked recursively, so preferences inside categories are
                // reached too.
                refreshSummaries(pref)
            } else {
                refreshSummary(pref)
            }
        }
    }
}
