package com.miberen.mapapp

import app.util.AppLog
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Looks up localized strings in the "com.miberen.mapapp.CM" resource bundle.
 */
object CM {

    /**
     * Stays null if the bundle cannot be loaded, so every lookup then falls back to returning the
     * key.
     */
    private var bundle: ResourceBundle? = null

    init {
        try {
            bundle = ResourceBundle.getBundle("com.miberen.mapapp.CM")
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }


    /**
     * Returns a localized string (if there is one) or the given key-string if the key couldn't be found.
     * A null key gives an empty string.
     */
    fun getLocalizedString(key: String?): String {
        if (key == null) {
            return ""
        }

        try {
            bundle?.let {
                val value = it.getString(key)
                if (value != null) {
                    return value
                }
            }
        } catch (e: MissingResourceException) {
            // Not found & that's ok.
        }

        // Reached when the bundle is missing or has no entry for the key, so callers get the raw
        // key instead of an exception.
        return key
    }
}
