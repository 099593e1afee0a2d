package com.miberen.mapapp

import android.content.Context

/**
 * So far we support that two different types.
 */
enum class AltitudeReference {
    WGS84, MSL;

    /**
     * Returns fixed names that are not localized; ctx is not read.
     */
    fun getDisplayName(ctx: Context): String {
        return when (this) {
            WGS84 -> {
                "WGS84"
            }
            MSL -> {
                "MSL"
            }
        }
    }
}
