/*
 * Loads the resource preferences and fills the provider list with the routing providers from
 * ProviderRegistry. This happens before summaries are refreshed, so the summary can show the
 * chosen label.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import com.miberen.mapapp.DimenResIds
import routing.ProviderRegistry

class ResourcePrefsFragmentI : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_RESOURCE_I)
        // the routing providers the flavour registers, by label
        findPreference<ListPreference>(ProviderRegistry.PREF_PROVIDER_ID)?.also { pref ->
            val providers = ProviderRegistry.getProviders(requireContext())
            // Labels and ids are mapped from the same list in the same order, so entry i pairs
            // with value i. An empty registry leaves the list with no choices.
            pref.entries = providers.map { it.label }.toTypedArray()
            pref.entryValues = providers.map { it.id }.toTypedArray()
        }
        refreshSummaries(preferenceScreen)
    }
}
