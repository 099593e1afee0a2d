// Stand-in for the Google User Messaging Platform (UMP) SDK (not part of this build). It shows no consent forms, loads no ads
// and makes no network requests: no consent is required and ads may not be requested.
package com.google.android.ump

class ConsentRequestParameters private constructor(val isTagForUnderAgeOfConsent: Boolean) {

    class Builder {
        private var underAge = false

        fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder {
            this.underAge = underAge
            return this
        }

        fun build() = ConsentRequestParameters(underAge)
    }
}
