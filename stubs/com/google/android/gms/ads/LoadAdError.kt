// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String) {

    override fun toString() = "LoadAdError(code=$code, message=$message, domain=$domain)"

    companion object {
        /** The error every request gets from this stand-in: no ad available. */
        internal fun noFill() = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: this build contains no ad SDK.", "com.google.android.gms.ads")
    }
}
