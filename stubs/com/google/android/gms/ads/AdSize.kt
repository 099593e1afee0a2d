// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

import android.content.Context

/** Size of a banner in dp. */
class AdSize(val width: Int, val height: Int) {

    companion object {
        /** Standard banner height in dp; the stand-in does not work out adaptive heights. */
        private const val BANNER_HEIGHT = 50

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx: Context, width: Int) = AdSize(width, BANNER_HEIGHT)
    }
}
