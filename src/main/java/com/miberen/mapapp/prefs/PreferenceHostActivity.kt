package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.R.id as IdRes
import com.miberen.mapapp.R.layout as LayoutRes
import app.settings.BasePrefsFragment

/**
 * Base for activities hosting a preference fragment
 */
abstract class PreferenceHostActivity : AppCompatActivity {

    private val prefsFragment: PreferenceFragmentCompat

    /**
     * @param frg: The prefs frg to use
     */
    protected constructor(frg: PreferenceFragmentCompat) {
        // The fragment instance is built when the activity object is constructed, before onCreate.
        prefsFragment = frg
    }

    /**
     * Create a new PrefsFragment and pass the resId on to it.
     *
     * @param prefsResId: The res id to hand over to the fragment.
     */
    protected constructor(prefsResId: Int) {
        prefsFragment = PrefsFragment()
        val b = Bundle()
        b.putInt(PrefsFragment.EXTRA_PREFS_RESID, prefsResId)
        // The resource id travels in the fragment arguments, so it is still there when the
        // framework recreates the fragment.
        prefsFragment.arguments = b
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The edge-to-edge check is read once: here it is used before super.onCreate, and again
        // after the layout exists to apply the insets.
        val edgeToEdge = EdgeToEdgeHelper.isEdgeToEdge()
        if(edgeToEdge) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.prefsActivity)

        if(edgeToEdge) {
            val container = findViewById<LinearLayout>(IdRes.prefsContainer)
            EdgeToEdgeHelper.applyInsets(container)
        }

        // On recreation the fragment manager restores the earlier fragment, so the held
        // prefsFragment is attached only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(IdRes.prefsContainer, prefsFragment, "pref_frag")
                .commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes this screen rather than navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Internal prefs fragment used by this host activity.
     */
    class PrefsFragment : BasePrefsFragment() {

        companion object {
            /**
             * The only extra of this fragment.
             * If a valid resource id for a preference screen is passed, this is used on [onCreatePreferences].
             */
            const val EXTRA_PREFS_RESID = "prefs_res_id"
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val bundle = arguments
            // Without the extra no preferences are loaded and the screen stays empty.
            if (null != bundle && bundle.containsKey(EXTRA_PREFS_RESID)) {
                val resId = bundle.getInt(EXTRA_PREFS_RESID)
                addPreferencesFromResource(resId)
                refreshSummaries(preferenceScreen)
            }
        }
    }

    companion object
}
