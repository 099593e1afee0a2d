package app.util

import app.route.GeoLine
import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint

/**
 * Generates points/lines offset from the given points/lines.
 *
 */
class OffsetHelper {

    private val geodesic = GeodesicCalculator.VincentyGeodesic()

    /**
     * Generate an 'offset from a point'
     */
    fun sidePoints(p: GeoPoint, distMeters: Double, direction: Double): GeoLine {
        val a = AGeoPoint(0.0, 0.0)
        val b = AGeoPoint(0.0, 0.0)

        // The point is the midpoint: each end lies half the distance away on opposite bearings, so
        // the line is distMeters long.
        geodesic.destinationFrom(p, distMeters / 2, direction, a)
        geodesic.destinationFrom(p, distMeters / 2, direction + 180, b)

        return GeoLine(a, b)
    }

    /**
     * The direction across a vertex: square to the bisector of the incoming [finalBearing] and the outgoing
     * [initialBearing], taken across the smaller angle (also where the two lie either side of north).
     */
    fun sideDirection(finalBearing: Double, initialBearing: Double): Double {
        // Folds the turn into -180..180 so the bisector lies across the smaller angle. E.g. 350 in
        // and 10 out: diff 20, result 450, which is not reduced below 360.
        val diff = ((initialBearing - finalBearing) % 360 + 540) % 360 - 180
        return finalBearing + diff / 2 + 90
    }

    /**
     * Get the 'offset region' for the given position compared to its previous
     * and next neighbouring ones.
     */
    fun offsetAtVertex(prev: GeoPoint?, p: GeoPoint, next: GeoPoint?, offset: Double): GeoLine? {
        return when {
            prev == null && next != null -> {
                // first point
                val az = geodesic.inverseBetween(p, next).initialBearing + 90
                sidePoints(p, offset, az)
            }
            prev != null && next == null -> {
                // last point
                val az = geodesic.inverseBetween(prev, p).initialBearing + 90
                sidePoints(p, offset, az)
            }
            prev != null && next != null -> {
                // regular point with both previous and next neighbour
                val before = geodesic.inverseBetween(prev, p)
                val after = geodesic.inverseBetween(p, next)
                val az = sideDirection(before.finalBearing, after.initialBearing)

                sidePoints(p, offset, az)
            }
            else -> null
        }
    }

    fun destinationPoint(startPoint: GeoPoint, endPoint: GeoPoint, distMeters: Double): AGeoPoint {
        val result = geodesic.inverseBetween(startPoint, endPoint)

        return AGeoPoint(0.0, 0.0).also {
            // Continues past endPoint along its arrival bearing, extending the line by distMeters.
            geodesic.destinationFrom(endPoint, distMeters, result.finalBearing, it)
        }
    }
}
