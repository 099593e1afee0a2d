// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

/** Receives the outcome of [AdView.loadAd]. */
abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}
