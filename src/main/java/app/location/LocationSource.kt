package app.location

import android.content.Context
import android.location.Location
import com.miberen.mapapp.AltitudeReference

/**
 * A source of device locations (GPS or another provider).
 */
interface LocationSource {

    /**
     * How the locations are used, which decides the provider and the update interval.
     */
    enum class LocationSourceType {
        FollowPosition,
        Tracking,
        SinglePosition
    }

    /**
     * Request parameters for location updates.
     *
     * @param minTimeMs minimum time between two updates in milliseconds
     * @param minDistanceM minimum distance between two updates in meters
     */
    class LocationRequest(var minTimeMs: Long = 1000L, var minDistanceM: Float = 0f) {
        /** A disabled request starts no updates. */
        var isActive = true
            private set

        fun setEnabled(enabled: Boolean) {
            isActive = enabled
        }
    }

    /**
     * Receives the location updates.
     */
    interface LocationCallback {
        fun onLocationChanged(lastLocation: Location, locations: MutableList<Location>)
    }

    /**
     * Start location updates for [callback].
     */
    fun requestUpdates(ctx: Context, callback: LocationCallback, type: LocationSourceType, request: LocationRequest)

    /**
     * Stop the location updates for [callback].
     */
    fun removeUpdates(callback: LocationCallback)

    /**
     * The reference of the altitudes this source reports: the device's location manager gives them over the
     * WGS84 ellipsoid.
     */
    val altitudeReference: AltitudeReference
        get() = AltitudeReference.WGS84

    /**
     * Whether a location provider is available on this device.
     */
    fun isAvailable(): Boolean

    /**
     * Whether this source supports the given [type].
     */
    fun isTypeSupported(ctx: Context, type: LocationSourceType): Boolean

    /**
     * A short description of this source.
     */
    fun describe(): String

    /**
     * The settings of this source shown on the location page; null when it has none.
     */
    fun getProvider(): LocationProviderPlugin? = null
}
