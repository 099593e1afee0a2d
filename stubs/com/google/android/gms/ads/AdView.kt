// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/** Banner view; it stays empty: every [loadAd] fails with a "no fill" error through the [adListener]. */
class AdView(context: Context) : FrameLayout(context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null

    /** Always null: no ad is ever loaded. */
    val responseInfo: ResponseInfo? = null

    /** Nothing is drawn, so the size is not used. */
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(LoadAdError.noFill()) }
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {
        adListener = null
        removeAllViews()
    }
}
