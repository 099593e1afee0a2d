// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads.initialization

/** Status of the mediation adapters, by adapter class name. */
class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)
