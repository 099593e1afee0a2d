/*
 * Builds the top-level settings screen from XML and then prunes entries that do not apply: tablet
 * entries, navigation, restore, subscription, rating and data protection, each under its own
 * condition. The fragment also serves as the callback for CoordPrefsListener. It binds the
 * coordinate format and reference preferences to prefUtils, which calls back through
 * applyCoordPref, findPreference2 and getSharedPreferences2. Several paths cast the host activity
 * to V11OptionsActivity, so the fragment expects to run inside one.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.CoordPrefsListener
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.prefs.V11OptionsActivity

class MainPrefsFragment : BasePrefsFragment(), CoordPrefsListener.PrefsCallback {
    /**
     * Assigned in onCreatePreferences. Any callback before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefUtils: CoordPrefsListener
    /**
     * The result comes from the boolean resource alone.
     */
    private fun hasDataProtectionEnabled(ctx: Context): Boolean {
        return resources.getBoolean(AppResources.boolDataProtection)
    }

    /**
     * Throws ClassCastException if the host is not a V11OptionsActivity. Returns true so the click
     * counts as handled.
     */
    private fun openV11Options(domainPrefFragment: MainPrefsFragment, preference: Preference): Boolean {
        (domainPrefFragment.activity as V11OptionsActivity).showCacheModeDialog()
        return true
    }

    /**
     * The entry is found through the fragment but removed from "pref_cat_app" under the given
     * root. Nothing happens when the root or the entry is missing.
     */
    private fun removeSubscriptionPref(domainPrefFragment: MainPrefsFragment, root: PreferenceScreen?) {
        domainPrefFragment.findPreference<Preference>("prefs_subscription")?.also { pref ->
            if (root != null) {
                val cat = root.findPreference<PreferenceCategory>("pref_cat_app")
                cat?.removePreference(pref)
            }
        }
    }

    /**
     * Invoked by prefUtils when a coordinate list value is picked. The dialog receives the other
     * preference's key and value to compare against.
     */
    override fun applyCoordPref(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String) {
        prefUtils.showCoordMismatchDialog(this, listPreference, newValue, otherPrefKey, otherVal)
    }


    /** The preferences this screen edits (the app's default preferences). */
    fun getSharedPrefs(): SharedPreferences? = preferenceManager.sharedPreferences

    /**
     * A null key yields null instead of a lookup.
     */
    override fun findPreference2(key: CharSequence?): Preference? {
        return key?.let { findPreference(it) }
    }

    /**
     * Reads through the preference screen rather than the preference manager.
     */
    override fun getSharedPreferences2(): SharedPreferences? {
        return preferenceScreen.sharedPreferences
    }


    /**
     * Called during [.onCreate], to supply the preferences for this fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     * @param rootKey            If non-null, this preference fragment should be rooted at the
     * [androidx.preference.PreferenceScreen] with this key.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(DimenResIds.PREFS_MAIN)
        refreshSummaries(preferenceScreen)

        requireContext().also { ctx ->
            prefUtils = CoordPrefsListener(ctx)

            // remove tablet prefs; the tablet flag is read but not used
            resources.getBoolean(AppResources.boolTablet)
            // Tablet entries are removed on every device.
            prefUtils.removePreferenceFromGroup(this, "pref_screen_root", "prefs_tablet")

            // remove route prefs in case there is no valid RouteBuilder
            if (!MapAppSpecificsProvider.get(ctx).createOverlay(requireActivity().application).isEnabledFor(ctx, 32768)) {
                // Navigation entries are removed when the overlay created for the application does
                // not report being enabled for 32768.
                prefUtils.removePreferenceFromGroup(this, "pref_screen_root", "ps_cat_navigation")
            }

            val activity = getActivity()
            if (activity != null) {
                // The restore entry is kept only for premium users.
                val isPremium = AppHelper.isPremium(activity.application)
                val root: PreferenceScreen? = findPreference("pref_screen_root")
                if (!isPremium) {
                    findPreference<Preference>("prefs_restore")?.also { pref ->
                        if (root != null) {
                            val cat = root.findPreference<PreferenceCategory>("pref_cat_app")
                            cat?.removePreference(pref)
                        }
                    }
                }

                // The subscription entry is removed when the overlay has no config.
                if (MapAppSpecificsProvider.get(ctx).createOverlay(activity.application).getOverlayConfig() == null) {
                    removeSubscriptionPref(this, root)
                }
            }

            // without shared preferences the app counts as rated
            val rated = getSharedPreferences2()?.getBoolean("app_rated", false) ?: true
            // Once the app is rated, the rate entry is removed from "pref_cat_app".
            if (rated) {
                findPreference<Preference>("prefscreen_app_rate")?.also { pref ->
                    val root: PreferenceScreen? = findPreference("pref_screen_root")
                    if (root != null) {
                        val cat = root.findPreference<PreferenceCategory>("pref_cat_app")
                        cat?.removePreference(pref)
                    }
                }
            }

            // The data-protection group is removed when the boolean resource is off.
            if (!hasDataProtectionEnabled(ctx)) {
                prefUtils.removePreferenceFromGroup(this, "pref_screen_root", "pkey_dataprotection")
            }

            // set the top-level tileCacheRoot preference summary
            findPreference<Preference>("tileCacheRoot")?.also { tileCacheRoot ->
                tileCacheRoot.summary = AppHelper.getBaseCacheDir(ctx).absolutePath
                // Clicking the cache root opens the cache mode dialog of the host activity.
                tileCacheRoot.setOnPreferenceClickListener { openV11Options(this, it) }
            }

            val formatPref = findPreference<Preference>("pref_def_coord_format")
            val refPref = findPreference<Preference>("pref_def_coord_ref")
            // Binding happens only when both coordinate preferences exist, because prefUtils works
            // on the pair.
            if (formatPref != null && refPref != null) {
                prefUtils.bind(formatPref, refPref, this)
            }

        }
    }

    /**
     * Unlike the other fragments here, null values are passed on to the base class unchecked. A
     * locale change then asks the host activity to show its restart dialog.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        when (key) {
            "cb_custom_locale" -> {
                (activity as V11OptionsActivity).showRestartDialog()
            }
        }
    }

}
