package com.miberen.mapapp

import android.location.LocationManager

/** The name of a location provider as the sheets show it. */
object ProviderNameFormatter {

    fun getLocalizedString(provider: String?): String = when (provider) {
        LocationManager.GPS_PROVIDER -> "GPS"
        LocationManager.NETWORK_PROVIDER -> "Network"
        LocationManager.FUSED_PROVIDER -> "Fused"
        LocationManager.PASSIVE_PROVIDER -> "Passive"
        null, "" -> "–"
        else -> provider
    }
}
