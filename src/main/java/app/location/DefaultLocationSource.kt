/*
 * Adapts the platform LocationManager to LocationSource. Each callback is wrapped in its own
 * LocationListener, which is kept in a map so a later removeUpdates can find and unregister it.
 * Continuous source types prefer GPS and a single position prefers the network provider; each
 * falls back to the other. When the location service is missing, requests are ignored and
 * availability checks report false.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * [LocationSource] built on the platform's [LocationManager] (GPS, falling back to the network provider).
 */
class DefaultLocationSource(ctx: Context) : LocationSource {

    /**
     * Taken from the application context so that the caller's context is not held; it may be null.
     */
    private val locationManager = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private val listeners = HashMap<LocationSource.LocationCallback, LocationListener>()

    /**
     * Returns null when there is no manager or neither provider exists. With both present,
     * SinglePosition gives network and the other types give GPS.
     */
    private fun providerFor(type: LocationSource.LocationSourceType): String? {
        val lm = locationManager ?: return null
        val providers = lm.allProviders
        return when {
            // allProviders lists providers whether or not they are enabled, so the chosen provider
            // may be switched off.
            type != LocationSource.LocationSourceType.SinglePosition && providers.contains(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            providers.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> null
        }
    }

    /**
     * The caller must already hold location permission; the lint warning is suppressed rather than
     * checked here.
     */
    @SuppressLint("MissingPermission")
    override fun requestUpdates(
        ctx: Context,
        callback: LocationSource.LocationCallback,
        type: LocationSource.LocationSourceType,
        request: LocationSource.LocationRequest
    ) {
        val lm = locationManager ?: return
        val provider = providerFor(type) ?: return
        // Any earlier listener for this callback is removed first, so a callback never has two
        // listeners and an inactive request acts as a stop.
        removeUpdates(callback)
        if (!request.isActive) return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Each fix is passed both as the latest location and as a one-element list.
                callback.onLocationChanged(location, mutableListOf(location))
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        // Guarded so that registration and removal from different threads see a consistent map.
        synchronized(listeners) {
            listeners[callback] = listener
        }
        // Updates are delivered on the main looper, so the callback runs on the main thread
        // whichever thread registered it.
        lm.requestLocationUpdates(provider, request.minTimeMs, request.minDistanceM, listener, Looper.getMainLooper())
    }

    override fun removeUpdates(callback: LocationSource.LocationCallback) {
        // A callback that was never registered, or was already removed, returns here without
        // touching the manager.
        val listener = synchronized(listeners) { listeners.remove(callback) } ?: return
        locationManager?.removeUpdates(listener)
    }

    override fun isAvailable(): Boolean {
        val lm = locationManager ?: return false
        return lm.allProviders.any { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
    }

    override fun isTypeSupported(ctx: Context, type: LocationSource.LocationSourceType): Boolean {
        return providerFor(type) != null
    }

    override fun describe(): String {
        return "Android LocationManager (${locationManager?.allProviders?.joinToString() ?: "-"})"
    }

    /** Its settings page: the location module's preferences (`com.miberen.location.ALMPreferenceActivity`). */
    override fun getProvider(): LocationProviderPlugin = object : LocationProviderPlugin {
        override fun init(ctx: Context) {}
        override fun getPrefsXmlRes(): Int = com.miberen.mapapp.R.xml.prefs_loc_provider_alm
        override fun getSummary(ctx: Context): String = describe()
        override fun getIconRes(ctx: Context): Int = -1
    }
}
