package com.miberen.mapapp

import util.logDebug

/**
 * Just log the message.
 */
class SignInErrorLogger : SignInListener {
    override fun onSignInFailed(errorCode: SignInListener.SignInError, errMsg: String?) {
        logDebug(errMsg)
    }
}
