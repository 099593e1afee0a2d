// Stand-in for the Google User Messaging Platform (UMP) SDK (not part of this build). It shows no consent forms, loads no ads
// and makes no network requests: no consent is required and ads may not be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {

    private val consentInformation = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context) = consentInformation

    /** No form is required, so none is shown; calls back without an error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) {
        onDismissed(null)
    }

    /** There is no privacy options form to show; calls back with an error. */
    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, onDismissed: (FormError?) -> Unit) {
        onDismissed(FormError(FormError.INVALID_OPERATION, "No privacy options form: this build contains no ad SDK."))
    }
}
