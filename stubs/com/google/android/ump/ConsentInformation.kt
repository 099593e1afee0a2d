// Stand-in for the Google User Messaging Platform (UMP) SDK (not part of this build). It shows no consent forms, loads no ads
// and makes no network requests: no consent is required and ads may not be requested.
package com.google.android.ump

import android.app.Activity

class ConsentInformation internal constructor() {

    /** The update always succeeds at once: no consent is required. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) {
        onSuccess()
    }

    /** There is no ad SDK, so ads can never be requested. */
    fun canRequestAds() = false
}
