// Stand-in for the Google Mobile Ads SDK (not part of this build). It loads no ads and makes no network requests.
package com.google.android.gms.ads

/** Details of a loaded ad; never created here, as no ad is ever loaded. */
class ResponseInfo(val mediationAdapterClassName: String?)
