package app.settings

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.ListPreference
import app.util.DeviceUtils
import app.util.ThemeHelper
import com.miberen.mapapp.CoordPrefsListener
import com.miberen.mapapp.DimenResIds

/**
 * Appearance screen. Entries that do not apply to the running device are removed when the screen
 * is created.
 */
class AppearancePrefsFragment : BasePrefsFragment() {

    private lateinit var prefUtils: CoordPrefsListener

    /**
     * Called during [.onCreate], to supply the preferences for this fragment.
     * Subclasses are expected to call [.setPreferenceScreen] either
     * directly or via helper methods such as [.addPreferencesFromResource].
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     * @param rootKey            If non-null, this preference fragment should be rooted at the
     * [androidx.preference.PreferenceScreen] with this key.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_APPEARANCE)
        refreshSummaries(preferenceScreen)

        // This must be assigned before any change callback arrives. handleLocalePref reads it, and
        // an unset lateinit throws.
        prefUtils = CoordPrefsListener(requireActivity())

        // The custom-locale list stays only when DeviceUtils.isLegacyApi() is true.
        if (!DeviceUtils.isLegacyApi()) {
            findPreference<ListPreference>("cb_custom_locale")?.also { pref ->
                preferenceScreen.removePreference(pref)
            }
        }

        requireContext().also { ctx ->
            if (!ThemeHelper.isTablet(ctx) || Build.VERSION.SDK_INT >= 35) {
                findPreference<ListPreference>("app_theme")?.also { pref ->
                    pref.parent?.also { parent ->
                        preferenceScreen.removePreference(parent)
                    }
                }
            }
        }
    }

    /**
     * A null prefs object or key skips both the base handling and the locale check.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            super.onSharedPreferenceChanged(sharedPreferences, key)
            prefUtils.handleLocalePref(requireActivity(), key)
        }
    }
}
