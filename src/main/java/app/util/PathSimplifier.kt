package app.util

import app.route.GeoPoint
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Simplifies a path with the Douglas–Peucker algorithm: a point is kept when it lies farther than the tolerance
 * (in meters) from the segment that would replace it. First and last point are always kept.
 *
 * @param strategy How the distance of a point to a segment is measured.
 * @param sample An instance of the point type, fixing the type of the points in the result.
 */
class PathSimplifier<T : GeoPoint>(private val strategy: Strategy<T>, private val sample: T) {

    /**
     * Vector operations on points, for implementing the point to segment distance on other point types.
     */
    interface Ops {
        fun subtract(o1: Any, o2: Any): Any
        fun dotProduct(o1: Any, o2: Any): Double
        fun scale(v: Any, factor: Double): Any
        fun squaredDistance(o1: Any, o2: Any): Double
    }

    /**
     * Measures the distance of a point to a segment.
     */
    interface Strategy<in P : GeoPoint> {
        /**
         * @return The distance in meters from [p] to the segment [start]-[end].
         */
        fun distanceToSegment(p: P, start: P, end: P): Double

        /**
         * Fast planar approximation: the points are projected onto a plane in meters (equirectangular, around the
         * segment start), suitable for the short segments of tracks and routes.
         */
        class Default : Strategy<GeoPoint> {
            override fun distanceToSegment(p: GeoPoint, start: GeoPoint, end: GeoPoint): Double {
                val mPerDegLat = METERS_PER_DEGREE
                val mPerDegLon = METERS_PER_DEGREE * cos(start.latitude * DEG_TO_RAD)

                val bx = (end.longitude - start.longitude) * mPerDegLon
                val by = (end.latitude - start.latitude) * mPerDegLat
                val px = (p.longitude - start.longitude) * mPerDegLon
                val py = (p.latitude - start.latitude) * mPerDegLat

                val segLenSq = bx * bx + by * by
                val t = if (segLenSq == 0.0) 0.0 else ((px * bx + py * by) / segLenSq).coerceIn(0.0, 1.0)

                val dx = px - t * bx
                val dy = py - t * by
                return sqrt(dx * dx + dy * dy)
            }
        }
    }

    /**
     * Distance measures on the sphere.
     */
    interface Metric<in P : GeoPoint> : Strategy<P> {
        /**
         * Great circle distance: cross track distance to the segment, or the distance to the nearer end point when
         * the foot of the perpendicular lies outside of the segment.
         */
        class DistanceMetric<P : GeoPoint> : Metric<P> {
            private val geoDistance = GeoDistance()

            override fun distanceToSegment(p: P, start: P, end: P): Double {
                val dStartP = geoDistance.distanceBetween(start, p)
                val dStartEnd = geoDistance.distanceBetween(start, end)
                if (dStartEnd == 0.0 || dStartP == 0.0) return dStartP

                val angle = (geoDistance.bearingOf(start, p) - geoDistance.bearingOf(start, end)) * DEG_TO_RAD
                if (cos(angle) < 0.0) {
                    // p lies behind the start point
                    return dStartP
                }

                val d13 = dStartP / EARTH_RADIUS
                val crossTrack = asin((sin(d13) * sin(angle)).coerceIn(-1.0, 1.0))
                val alongTrack = acos((cos(d13) / cos(crossTrack)).coerceIn(-1.0, 1.0)) * EARTH_RADIUS
                if (alongTrack > dStartEnd) {
                    // p lies beyond the end point
                    return geoDistance.distanceBetween(end, p)
                }
                return abs(crossTrack * EARTH_RADIUS)
            }
        }
    }

    /**
     * Simplify the given points.
     *
     * @param tolerance The maximum distance in meters a removed point may have from the simplified path.
     * @param points The points of the path.
     * @return The kept points in their original order.
     */
    fun simplify(tolerance: Float, points: List<T>?): ArrayList<T> {
        if (points == null) return ArrayList()
        val size = points.size
        if (size <= 2) return ArrayList(points)

        val keep = BooleanArray(size)
        keep[0] = true
        keep[size - 1] = true

        // ranges (first, last) still to check
        val stack = ArrayDeque<Int>()
        stack.addLast(0)
        stack.addLast(size - 1)

        while (stack.isNotEmpty()) {
            val last = stack.removeLast()
            val first = stack.removeLast()

            var maxDist = 0.0
            var index = -1
            for (i in first + 1 until last) {
                val d = strategy.distanceToSegment(points[i], points[first], points[last])
                if (d > maxDist) {
                    maxDist = d
                    index = i
                }
            }

            if (index != -1 && maxDist > tolerance) {
                keep[index] = true
                stack.addLast(first)
                stack.addLast(index)
                stack.addLast(index)
                stack.addLast(last)
            }
        }

        val result = ArrayList<T>()
        for (i in 0 until size) {
            if (keep[i]) result.add(points[i])
        }
        return result
    }

    companion object {
        private const val EARTH_RADIUS = 6371008.8
        private const val DEG_TO_RAD = Math.PI / 180.0
        private const val METERS_PER_DEGREE = EARTH_RADIUS * DEG_TO_RAD
    }
}
