// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        /** The ad request was successful, but no ad was returned (Mobile Ads SDK error code). */
        const val ERROR_CODE_NO_FILL = 3
    }
}
