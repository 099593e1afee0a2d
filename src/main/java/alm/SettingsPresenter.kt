package alm

import android.os.Bundle
import androidx.preference.Preference
import app.location.DefaultLocationSource
import app.settings.BasePrefsFragment
import com.miberen.mapapp.R

/**
 * The preferences of the location module (the Android location manager source): which providers the device
 * offers, and the altitude reference of its fixes.
 */
class SettingsPresenter : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.prefs_alm)
        findPreference<Preference>("alm_source")?.summary = DefaultLocationSource(requireContext()).describe()
        refreshSummaries(preferenceScreen)
    }
}
