// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads.initialization

interface AdapterStatus {
    val description: String

    /** Time the adapter took to start, in ms. */
    val latency: Int
}
