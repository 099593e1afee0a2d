package app.util

import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint

/**
 * Helper class to 'densify' a geo-path, i.e. insert intermediate points between all path segments.
 *
 * Uses [GeodesicCalculator.SphericalGeodesic] and [GeoDistance].
 */
class PathDensifier {

    private val geodesy = GeodesicCalculator.SphericalGeodesic()
    private val distanceHelper = GeoDistance()

    /**
     * Computes the midpoint between two geo-points.
     *
     * @param start The first point.
     * @param end The last point.
     * @return The midpoint.
     */
    fun midpoint(start: GeoPoint, end: GeoPoint): AGeoPoint {
        // compute the bearing from the start point to the end point
        val bearing: Double = distanceHelper.bearingOf(start, end)

        // halve the distance of the given points and set the new point as the end point for this particular bearing
        val distance = distanceHelper.distanceBetween(start, end) / 2
        val result = AGeoPoint(0.0, 0.0)
        // The destination is written into result, so the placeholder 0/0 values are overwritten.
        geodesy.destinationFrom(start, distance, bearing, result)

        return result
    }

    private fun interpolateSegment(
        a: GeoPoint,
        b: GeoPoint,
        maxDistance: Double
    ): ArrayList<AGeoPoint> {

        val result = ArrayList<AGeoPoint>()

        val distanceToMax: Double = distanceHelper.distanceBetween(a, b)
        // Each split halves the piece until it is at most maxDistance. For example, 1000 m with a
        // maximum of 300 m gives three inserted points and four 250 m pieces. The recursion only
        // ends this way, so maxDistance must be positive.
        if (distanceToMax > maxDistance) {
            val mid: AGeoPoint = midpoint(a, b)
            result.add(mid)
            val a2mid = interpolateSegment(a, mid, maxDistance)
            if (a2mid.isNotEmpty()) {
                // Points from a to mid go before mid and points from mid to b go after it, which
                // keeps them in order along the segment.
                result.addAll(0, a2mid)
            }
            val mid2b = interpolateSegment(mid, b, maxDistance)
            if (mid2b.isNotEmpty()) {
                result.addAll(mid2b)
            }
        }

        return result
    }

    private fun insertIntermediatePoints(
        path: List<GeoPoint>,
        maxDistance: Double
    ): ArrayList<GeoPoint> {

        val result = java.util.ArrayList<GeoPoint>()

        var lastPoint: GeoPoint? = null

        for (point in path) {
            if (lastPoint != null) {
                // Interpolate intermediate points between these two coordinates if necessary
                val ips = interpolateSegment(lastPoint, point, maxDistance)
                if (ips.isNotEmpty()) result.addAll(ips)

                // Original points are always kept, and the interpolated points come just before
                // the point they lead to. An empty path gives an empty list.
                result.add(point)
            } else {
                result.add(point)
            }
            lastPoint = point
        }
        return result
    }

    /**
     * Insert intermediate points between geo-points where the path segment is longer than the given
     * maximum distance.
     *
     * @param path The original path.
     * @param maxDistance The maximum segment distance.
     * @return The new path.
     */
    fun densify(path: List<GeoPoint>, maxDistance: Double): List<GeoPoint> {
        return insertIntermediatePoints(path, maxDistance)
    }
}
