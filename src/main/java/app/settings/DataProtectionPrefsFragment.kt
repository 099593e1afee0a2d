/*
 * Loads the data-protection preference XML, then either wires the ad-consent entry to open the ad
 * provider's privacy options or removes that entry. It then fills the search-history summary with
 * a count. The count is read on a background dispatcher and applied on the main thread only while
 * the fragment is still attached.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.db.SearchManager
import com.miberen.mapapp.CoordPrefsListener
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataProtectionPrefsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        addPreferencesFromResource(DimenResIds.PREFS_DATA_PROTECTION)

        val ctx = requireContext()

        val app = MapAppSpecificsProvider.get(ctx)
        val adProvider = app.createUpdater(ctx)

        // The consent entry stays only when an ad provider exists, ads are enabled and consent has
        // not yet been given; in every other case it is removed from the "pkey_dataprotection"
        // group.
        if (adProvider != null && adProvider.isAdsEnabled() && !adProvider.isConsentGiven()) {
            val adPref = findPreference<Preference>("pkey_ad_consent_options")
            // Errors reported by the privacy options dialog are shown as a short toast. Returning
            // true marks the click as handled.
            adPref?.setOnPreferenceClickListener { pref ->
                adProvider?.let { provider ->
                    provider.showPrivacyOptions(requireActivity()) { errMsg -> showError(ctx, errMsg) }
                }
                true
            }
        } else {
            CoordPrefsListener(ctx).removePreferenceFromGroup(this, "pkey_dataprotection", "pkey_ad_consent_options")
        }

        updateSearchSummary(preferenceManager.sharedPreferences)
    }

    private fun showError(ctx: Context, errMsg: String) {
        Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Show count of items in local search history.
     */
    private fun updateSearchSummary(sharedPreferences: SharedPreferences?) {
        context?.also { ctx ->
            CoroutineScope(Dispatchers.Main).launch {
                // The history count is read on the IO dispatcher so the query does not block the
                // UI thread.
                val count = withContext(Dispatchers.IO) {
                    SearchManager.getInstance(ctx).getHistoryCount()
                }

                // The coroutine scope is not tied to the fragment, so the fragment may be detached
                // by the time the count arrives. Reading resources from a detached fragment
                // throws, so the update is skipped then.
                if (!isAdded) return@launch
                // The count both picks the plural form and fills it in. For example, 3 selects the
                // "other" form with 3 inserted, and that text is placed into the search-count
                // format.
                val items = resources.getQuantityString(StyleResourceIds.ITEMS, count, count)
                findPreference<PreferenceScreen>("ps_cat_dataprotection_search")?.summary = getString(ResourceIds2.SEARCH_COUNT_FORMAT, items)
            }
        }
    }
}
