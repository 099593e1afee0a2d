/*
 * Shows a dialog that the user cannot cancel. It pages through the license and the privacy policy,
 * and optionally an ads-consent page, then tells the host activity whether the user accepted or
 * closed it. A ViewPager gets its pages from one of two inner adapters, and a ViewFlipper follows
 * the selected page index so the button row matches the page. The flags acceptedLicense and
 * viewedLicense carry progress between the two accept buttons. Accepting and closing both end by
 * removing the fragment registered under the tag "lic".
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.util.AppLog
import com.miberen.mapapp.ui.EdgeToEdgeHelper

class LicenseDialogFragment : DialogFragment() {

    /**
     * Set when the consent page (index 2) is selected or its button is pressed. Once set,
     * bt_accept finishes instead of moving to the consent page.
     */
    private var acceptedLicense = false

    /**
     * Set only when bt_accept forwards to the consent page. bt_accept_consent finishes only when
     * this is true; otherwise it sends the user back to page 1 with a hint.
     */
    private var viewedLicense = false

    /**
     * Stays false unless the ads_consent_enabled resource is true and the arguments carry
     * euAdsConsentTab. onCreateView reads it to pick the adapter, so it must be settled before the
     * view is created.
     */
    private var showAdsConsentTab: Boolean = false

    /**
     * Looks the dialog up by the tag "lic" in the parent manager, so it removes itself only if it
     * was added under that tag; otherwise nothing happens.
     */
    private fun removeLicenseFragment() {
        val fm = parentFragmentManager
        val frag = fm.findFragmentByTag("lic")
        if (frag != null) {
            fm.beginTransaction().remove(frag).commit()
        }
    }

    /**
     * The activity is notified only if it implements LicenseDialogCallback, but the removal runs
     * either way.
     */
    private fun acceptLicense() {
        AppLog.logDebug("licenseTermsAccepted()")
        if (activity is LicenseDialogCallback) {
            (activity as LicenseDialogCallback).onLicenseAccepted()
        }
        removeLicenseFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, ThemeIds.dialog)

        // When ads consent is disabled in resources the argument is never read, so the consent
        // page cannot appear.
        if (resources.getBoolean(AppResources.ads_consent_enabled)) {
            arguments?.let {
                if (it.containsKey("euAdsConsentTab")) {
                    showAdsConsentTab =
                        it.getBoolean("euAdsConsentTab", false)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.license_dialog, container, false)

        EdgeToEdgeHelper.apply {
            if (isEdgeToEdge()) applyInsets(v)
        }

        val vp = v.findViewById<ViewPager>(R.id.viewpager)
        // The extended adapter adds page 2, so the flipper and the button logic below must handle
        // three positions in that case.
        vp.adapter = if (showAdsConsentTab) {
            ExtendedPagerAdapter(childFragmentManager)
        } else {
            BasePagerAdapter(childFragmentManager)
        }

        val btnClose = v.findViewById<Button>(R.id.bt_close)
        btnClose.setOnClickListener {
            if (activity is LicenseDialogCallback) (activity as LicenseDialogCallback).onLicenseDialogClosed()
            removeLicenseFragment()
        }

        val vf = v.findViewById<ViewFlipper>(R.id.viewflipper)
        // Keeps the flipper's displayed child equal to the page index, so the flipper needs one
        // child per page. The close button hides from index 2 onward, which means the consent page
        // offers no close.
        val spc = object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                vf.displayedChild = position
                btnClose.visibility = if (position > 1) View.INVISIBLE else View.VISIBLE
                // Swiping to the consent page counts as acceptance of the terms. A later bt_accept
                // press then finishes directly.
                if (position == 2) acceptedLicense = true
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        }

        vp.addOnPageChangeListener(spc)

        var btn = v.findViewById<Button>(R.id.bt_next)
        // Moves from the license page to the privacy policy page.
        btn.setOnClickListener { vp.setCurrentItem(1) }

        btn = v.findViewById(R.id.bt_accept)
        btn.setOnClickListener {
            // With the consent tab, a first press goes to page 2 and marks it viewed. The consent
            // button then completes acceptance. Without the tab, accepting here finishes at once.
            if (showAdsConsentTab && !acceptedLicense) {
                vp.setCurrentItem(2)
                viewedLicense = true
            } else {
                acceptLicense()
            }
        }

        btn = v.findViewById(R.id.bt_accept_consent)
        btn.setOnClickListener {
            // If the user swiped to the consent page without pressing bt_accept, this sends them
            // back to page 1 with a hint. The flag is already set, so their next bt_accept press
            // finishes.
            acceptedLicense = true
            if (viewedLicense) {
                acceptLicense()
            } else {
                vp.setCurrentItem(1)
                Toast.makeText(context, R.string.read_terms_hint, Toast.LENGTH_SHORT).show()
            }
        }

        // The back key and outside taps cannot dismiss the dialog; only the close and accept paths
        // remove it.
        isCancelable = false
        return v
    }

    /**
     * Serves the license at index 0 and the privacy policy at index 1. Each page fragment is built
     * with its asset arguments on first request and reused afterwards.
     */
    private open inner class BasePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val lazyLicenseFragment: Lazy<AssetHtmlFragment> = lazy {
            val frag = AssetHtmlFragment()
            val args = Bundle()
            args.putString("asset.html", "license.html")
            args.putBoolean("chk_loc", true)
            frag.arguments = args
            frag
        }

        private val lazyPrivacyFragment: Lazy<AssetHtmlFragment> = lazy {
            val frag = AssetHtmlFragment()
            val args = Bundle()
            args.putString("asset.html", "privacy_policy.html")
            args.putBoolean("chk_loc", true)
            frag.arguments = args
            frag
        }

        private val licenseFragment: AssetHtmlFragment
            get() = lazyLicenseFragment.value

        private val privacyFragment: AssetHtmlFragment
            get() = lazyPrivacyFragment.value

        /**
         * Any index past 1 falls back to the privacy page. The subclass handles index 2 before it
         * reaches here.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> licenseFragment
                1 -> privacyFragment
                else -> privacyFragment
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(R.string.aboutLicenseCaption)
                else -> getString(R.string.privacy_policy_caption)
            }
        }

        override fun getCount(): Int = 2

        /**
         * FragmentPagerAdapter uses this id to tag and find page fragments it has already added,
         * so each index keeps one fragment.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * Adds the ads-consent page at index 2 and leaves indices 0 and 1 to the base adapter.
     */
    private inner class ExtendedPagerAdapter(fm: FragmentManager) : BasePagerAdapter(fm) {

        private val lazyFragment: Lazy<AdConsentFragment> = lazy { AdConsentFragment() }

        private val adConsentFragment: AdConsentFragment
            get() = lazyFragment.value

        override fun getItem(position: Int): Fragment {
            return when (position) {
                2 -> adConsentFragment
                else -> super.getItem(position)
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                2 -> getString(R.string.ads_consent_title)
                else -> super.getPageTitle(position)
            }
        }

        override fun getCount(): Int = 3
    }

    companion object
}
