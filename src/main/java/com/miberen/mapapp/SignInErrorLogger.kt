/*
 * Handles sign-in failures by writing only the error message to the debug log.
 */
package com.miberen.mapapp

import app.util.AppLog.logDebug

/**
 * Just log the message.
 */
class SignInErrorLogger : SignInListener {
    override fun onSignInFailed(errorCode: SignInListener.SignInError, errMsg: String?) {
        logDebug(errMsg)
    }
}
