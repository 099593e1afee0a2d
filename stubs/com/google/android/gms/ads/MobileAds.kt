// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus

object MobileAds {

    /** Calls back at once; there are no mediation adapters to start. */
    @JvmStatic
    fun initialize(context: Context, listener: (InitializationStatus) -> Unit) {
        listener(InitializationStatus(emptyMap()))
    }
}
