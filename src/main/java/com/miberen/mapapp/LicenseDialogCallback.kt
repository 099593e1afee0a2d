package com.miberen.mapapp

/**
 * Implemented by the activity hosting the [LicenseDialogFragment] to learn about the user's decision.
 */
interface LicenseDialogCallback {

    /**
     * The user accepted the licence terms.
     */
    fun onLicenseAccepted()

    /**
     * The licence dialog was closed with its close button.
     */
    fun onLicenseDialogClosed() {}
}
