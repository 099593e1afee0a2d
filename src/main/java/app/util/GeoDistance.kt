/*
 * Computes great-circle bearings and ground distances between coordinates given as raw
 * latitude/longitude, GeoPoint or Location. Every bearing helper funnels into initialBearing, and
 * every distance helper funnels into distanceCoords. distanceCoords writes into two reused
 * Location fields and asks Location.distanceTo for the result, so one instance should not be
 * shared by concurrent callers.
 */
package app.util

import android.location.Location
import app.route.GeoPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class GeoDistance {
    /**
     * Scratch endpoints that every distanceCoords call overwrites, instead of allocating new
     * Locations.
     */
    private val startLocation = Location("")
    private val endLocation = Location("")

    // initial bearing in degrees from (lat1, lon1) to (lat2, lon2)
    fun initialBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Multiplying by PI/180 turns degrees into radians, and the longitude difference is taken
        // after that conversion.
        val lat1Rad = lat1 * 0.017453292519943295
        val lat2Rad = lat2 * 0.017453292519943295
        val dLon = lon2 * 0.017453292519943295 - lon1 * 0.017453292519943295

        // The forward-azimuth formula gives a result from -180 to 180 once converted, with 0 as
        // north and 90 as east, so westward bearings come out negative rather than near 270.
        // Example: (0,0) to (0,1) gives atan2(sin 1°, 0), which is 90.
        val b = atan2(sin(dLon) * cos(lat2Rad), cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(dLon))

        return b * 57.29577951308232
    }

    fun bearingOf(gp0: GeoPoint, gp1: GeoPoint) = initialBearing(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)

    fun bearingFromLocation(loc0: Location, gp1: GeoPoint): Double =
        initialBearing(loc0.latitude, loc0.longitude, gp1.latitude, gp1.longitude)

    fun bearingBetweenLocations(loc0: Location, loc1: Location): Double =
        initialBearing(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)

    /**
     * The result is in metres, computed as a Float by Location.distanceTo and only then widened to
     * Double.
     */
    fun distanceCoords(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Double {
        startLocation.latitude = lat0
        startLocation.longitude = lon0
        endLocation.latitude = lat1
        endLocation.longitude = lon1
        return startLocation.distanceTo(endLocation).toDouble()
    }

    fun distanceToCoords(p0: GeoPoint, lat: Double, lon: Double): Double {
        return distanceCoords(p0.latitude, p0.longitude, lat, lon)
    }

    fun distanceBetween(p0: GeoPoint, p1: GeoPoint): Double {
        return distanceCoords(p0.latitude, p0.longitude, p1.latitude, p1.longitude)
    }

    fun distancePointToLocation(gp0: GeoPoint, loc1: Location): Double {
        return distanceCoords(gp0.latitude, gp0.longitude, loc1.latitude, loc1.longitude)
    }

    fun distanceLocationToPoint(loc0: Location, p1: GeoPoint): Double {
        return distanceCoords(loc0.latitude, loc0.longitude, p1.latitude, p1.longitude)
    }

    fun locationDistance(loc0: Location, loc1: Location): Double {
        return distanceCoords(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)
    }

    /**
     * Sums the leg lengths between consecutive points, and an empty or single-point list gives 0.
     * Example: three points 100 m apart along a line give 200.
     */
    fun pathLength(gPoints: List<GeoPoint>): Double {
        if (gPoints.size < 2) return 0.0

        var prevPoint = gPoints[0]
        var length = 0.0
        for (i in 1 until gPoints.size) {
            val p1 = gPoints[i]
            length += distanceBetween(prevPoint, p1)
            prevPoint = p1
        }

        return length
    }
}
