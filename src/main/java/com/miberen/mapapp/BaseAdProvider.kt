package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Base of the ad providers of the free version (the concrete one is [AdProvider]).
 *
 * @param bannerAdUnitId the ad unit id of the banner.
 */
abstract class BaseAdProvider(val bannerAdUnitId: String) {

    /**
     * The name of the ad network, shown in the consent texts.
     */
    abstract fun getDisplayName(ctx: Context): String

    /**
     * Whether the user is to be asked through [requestConsent] before ads are shown.
     */
    open fun isConsentRequired(): Boolean = true

    /** Whether this provider shows ads at all. */
    open fun isAdsEnabled(): Boolean = true

    /** Whether the user has answered the consent form (no consent needed counts as given). */
    open fun isConsentGiven(): Boolean = !isConsentRequired()

    abstract fun requestConsent(activity: Activity, cb: (ConsentResult) -> Unit)

    abstract fun loadBanner(activity: Activity, container: LinearLayout, callback: BannerCallback?)

    open fun destroyBanner(activity: Activity) {}

    /** The activity holding a banner is resumed / paused. */
    open fun resumeBanner(activity: Activity) {}

    open fun pauseBanner(activity: Activity) {}

    abstract fun loadInterstitial(activity: Activity)

    /** @return whether an interstitial was ready and is shown. */
    abstract fun showInterstitial(activity: Activity): Boolean

    /** Show the ad network's privacy options; [errorCallback] gets the message if that fails. */
    abstract fun showPrivacyOptions(activity: Activity, errorCallback: (msg: String) -> Unit)

    abstract fun getPrivacyLabel(ctx: Context): String

    /** Whether this provider shows ads. */
    abstract val isEnabled: Boolean

    /** Whether the ads stay on whatever the user's settings. */
    abstract val isAlwaysOn: Boolean

    /**
     * Show the banner in the activity's ad container.
     */
    fun attach(activity: Activity) {
        activity.findViewById<LinearLayout>(R.id.adContainer)?.let { loadBanner(activity, it, null) }
    }

    fun detach(activity: Activity) {
        destroyBanner(activity)
    }

    interface BannerCallback {
        fun shouldRetry(): Boolean
        fun onBannerLoaded(view: View)
    }

    /**
     * Outcome of asking the user for ad consent.
     */
    class ConsentResult(val isRequiredPrivacyInformation: Boolean, val error: String? = null) {
        /** Ads may be requested (again) after the consent check. */
        fun shouldReload(): Boolean = isRequiredPrivacyInformation
    }
}
