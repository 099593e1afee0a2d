// Stand-in for the Google User Messaging Platform (UMP) SDK (not part of this build). It shows no consent forms, loads no ads
// and makes no network requests: no consent is required and ads may not be requested.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String) {

    companion object {
        /** UMP error code: the operation is not possible in the current state. */
        const val INVALID_OPERATION = 3
    }
}
