package com.miberen.mapapp;

/**
 * A listener that gets notified about a failed sign-in.
 */
public interface SignInListener {

    /**
     * The error codes of a failed sign-in.
     */
    enum SignInError {

        /** No error. */
        NONE,
        /** No network available. */
        NO_NETWORK,
        /** Not signed in. */
        NOT_SIGNED_IN,
        /** Communication error. */
        COMMUNICATION_ERROR,
        /** Any other error. */
        OTHER;

    }

    /**
     * Called if the sign-in failed.
     *
     * @param error The error code.
     * @param msg The error message.
     */
    void onSignInFailed(SignInError error, String msg);
}
