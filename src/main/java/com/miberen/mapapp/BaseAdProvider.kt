package com.miberen.mapapp

import android.content.Context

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
     * Outcome of asking the user for ad consent.
     */
    class ConsentResult(val isRequiredPrivacyInformation: Boolean, val error: String? = null)
}
