package app.util

import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

class GeoUtils {
    /**
     * Tests whether the line segment between [lineStart] and [lineEnd] intersects the [BBox84].
     * Gives up after three clipping passes and then reports an intersection.
     */
    public fun segmentIntersectsBBox(lineStart: GeoPoint, lineEnd: GeoPoint, bbox: BBox84): Boolean {
        val ax = lineStart.longitude; val ay = lineStart.latitude
        val bx = lineEnd.longitude;  val by = lineEnd.latitude
        val minX = bbox.getWest(); val maxX = bbox.getEast()
        val minY = bbox.getSouth(); val maxY = bbox.getNorth()

        // Encode outcodes line points a, b relative to the bounding box
        var outcodeA = outCode(ax, ay, bbox)
        var outcodeB = outCode(bx, by, bbox)

        // At most three clipping passes. A segment still undecided after them counts as
        // intersecting.
        var pass = 0
        do {
            if ((outcodeA or outcodeB) == 0) {
                return true  // line segment would intersect, since both are inside
            } else if ((outcodeA and outcodeB) != 0) {
                return false  // line segment would not intersect since both lie outside on the same side
            } else {
                // Clips the end that lies outside. A nonzero outcodeA means point A is outside, so
                // A is clipped first.
                val outcodeOut = if (outcodeA > 0) outcodeA else outcodeB
                val dx = bx - ax; val dy = by - ay

                val x: Double
                val y: Double

                // Find intersection point.
                if ((outcodeOut and 8) > 0) {       // point is above the clip rectangle
                    x = ax + dx * (maxY - ay) / dy
                    y = maxY
                } else if ((outcodeOut and 4) > 0) {   // point is below the clip rectangle
                    x = ax + dx * (minY - ay) / dy
                    y = minY
                } else if ((outcodeOut and 2) > 0) {   // point is to the right of clip rectangle
                    y = ay + dy * (maxX - ax) / dx
                    x = maxX
                } else {
                    // point is to the left of clip rectangle
                    y = ay + dy * (minX - ax) / dx
                    x = minX
                }

                // Now we move outside point to intersection point to clip
                // and get ready for next pass.
                if (outcodeOut == outcodeA) {
                    outcodeA = outCode(x, y, bbox)
                } else {
                    outcodeB = outCode(x, y, bbox)
                }
            }
        } while (pass++ < 2)
        // Reached only when three passes ended without a decision, and reported as an
        // intersection.
        return true
    }

    companion object {
        /** A compass dial label: the degrees with three digits ("030"). */
        fun toDisplayValue(degrees: Int): String = String.format(java.util.Locale.US, "%03d", degrees)

        /** A bearing (-180..180, as Location.bearingTo gives it) as degrees 0..360. */
        fun toDegrees(bearing: Float): Float = ((bearing % 360f) + 360f) % 360f

        // Constants for Cohen-Sutherland region codes
        const val INSIDE = 0
        const val TOP = 8     // 1000 binary = 8 (north)
        const val BOTTOM = 4  // 0100 binary = 4 (south)
        const val RIGHT = 2   // 0010 binary = 2 (east)
        const val LEFT = 1    // 0001 binary = 1 (west)

        private val calculator: GeoDistance = GeoDistance()

        private val sphericalCalculator: GeodesicCalculator.SphericalGeodesic by lazy { GeodesicCalculator.SphericalGeodesic() }

        /**
         * Locale.US keeps '.' as the decimal separator. These DecimalFormat instances are shared,
         * and DecimalFormat is not synchronized, so they must not be used concurrently.
         */
        private val highPrecisionFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))

        private val lowPrecisionFormat = DecimalFormat("#####.#", DecimalFormatSymbols(Locale.US))

        fun zoomLevelFor(
            bbox: BBox84,
            widthPx: Int,
            heightPx: Int,
            scaleFactor: Float = 1f,
            maxZoom: Int = 19,
            tileSize: Int = 256
        ): Int {
            // Steps down from maxZoom and returns the first, most detailed, zoom at which the view
            // exceeds the bbox in both directions. Returns -1 if even zoom 1 does not fit.
            val bboxWidth = bbox.getMaxWidth()
            val bboxHeight = bbox.getMaxHeight()
            val centerLat = bbox.getCenter().latitude

            for (z in maxZoom downTo 1) {
                val groundResolution = groundResolution(centerLat, z, scaleFactor, tileSize.toLong())
                val viewWidth = widthPx * groundResolution
                val viewHeight = heightPx * groundResolution

                // Strict comparison: a bbox that exactly fills the view does not fit at that zoom.
                if (viewWidth > bboxWidth && viewHeight > bboxHeight) {
                    return z
                }
            }
            return -1  // no zoom level fits the bbox into the view
        }

        // Calculates ground resolution in meters/pixel at a given latitude and zoom level
        private fun groundResolution(lat: Double, zoom: Int, scaleFactor: Float, tileSize: Long): Double {
            val circumferenceMeters = 40_075_016.68557849  // Earth's full circumference
            // At latitude 0, zoom 1, tile 256 and scale 1, this is 40,075,016.69 / 512 ≈ 78,271.5
            // m per pixel. tileSize is a Long, so the shift does not overflow for these zooms.
            return (circumferenceMeters * cos(lat * 0.017453292519943295)) / ((tileSize shl (zoom)) * scaleFactor)
        }

        /**
         * Computes the Cohen-Sutherland outcode of a point relative to the bounding box.
         *
         * @param lon The longitude of the point to calculate the code for.
         * @param lat The latitude of the point to calculate the code for.
         * @param bbox the bounding box
         */
        public fun outCode(lon: Double, lat: Double, bbox: BBox84): Int {
            // Points that contains() accepts return INSIDE here. The bits below are set only for
            // points outside.
            if (bbox.contains(lat, lon)) {
                return INSIDE // inside the bbox
            }

            var code = INSIDE
            // North and south exclude each other, as do east and west, so at most two bits are
            // set. For example, TOP or RIGHT gives 10.
            if (lat > bbox.getNorth()) {
                code = TOP            // above the bbox
            } else if (lat < bbox.getSouth()) {
                code = BOTTOM         // below the bbox
            }

            return when {
                lon > bbox.getEast() -> code or RIGHT   // to the right of the bbox
                lon < bbox.getWest() -> code or LEFT    // to the left of the bbox
                else -> code
            }
        }

        public fun outCodeOf(p: GeoPoint, bbox: BBox84): Int =
            outCode(p.longitude, p.latitude, bbox)

        /**
         * Formats the value with at most one fraction digit.
         */
        public fun formatCoarse(value: Double): String = lowPrecisionFormat.format(value)

        /**
         * Formats the value with up to nine fraction digits.
         */
        public fun formatPrecise(value: Double): String = highPrecisionFormat.format(value)

        /**
         * Formats the value with at most one fraction digit.
         */
        public fun formatCoordinateAlt(value: Double): String = lowPrecisionFormat.format(value)

        public fun distanceCoords(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double =
                calculator.distanceCoords(aLat, aLon, bLat, bLon)

        /**
         * Get the distance between the two given lat/lon coords using [GeoDistance].
         */
        public fun distanceBetween(gp0: GeoPoint, gp1: GeoPoint): Double {
            return distanceCoords(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)
        }

        /**
         * Returns the distance/length of the given path starting at [startIdx], which should have at least two points.
         */
        public fun pathLengthFrom(points: ArrayList<*>?, startIdx: Int): Double {
            // An empty list, a single point or a start past the end gives 0.0. Elements must be
            // AGeoPoint or the cast throws.
            return if (points == null || points.size < 2 || startIdx >= points.size) {
                0.0
            } else {
                var length = 0.0
                var last = points[startIdx] as AGeoPoint
                val numPts = points.size
                for (pIdx in startIdx + 1 until numPts) {
                    val p = points[pIdx] as AGeoPoint
                    length += calculator.distanceBetween(last, p)
                    last = p
                }

                length
            }
        }

        public fun pathLength(points: List<*>?): Double {
            return if (points == null || points.size < 2) {
                0.0
            } else {
                var length = 0.0
                // Elements must be GeoPoint. Any other element type fails the cast.
                var last = points[0] as GeoPoint
                val numPts = points.size
                for (pIdx in 1 until numPts) {
                    val p = points[pIdx] as GeoPoint
                    length += calculator.distanceBetween(last, p)
                    last = p
                }

                length
            }
        }

        /**
         * Returns the distance/length of the given path, which should have at least two points.
         */
        public fun pathLengthOf(vararg gPoints: AGeoPoint): Double {

            if (gPoints.size < 2) {
                return 0.0
            }

            // Sums consecutive pairs: for p0, p1, p2 this is d(p0,p1) + d(p1,p2).
            return (1 until gPoints.size).fold(0.0) { prevSum, numVal -> prevSum + calculator.distanceBetween(gPoints[numVal - 1], gPoints[numVal]) }
        }

        /**
         * Check if the segment between the two given points crosses the antimeridian.
         */
        public fun crossesAntimeridian(p0: GeoPoint, p1: GeoPoint): Boolean {
            val startLon = p0.longitude
            val endLon = p1.longitude

            // Longitudes with the same sign never count as crossing. For 170 and -170, the forward
            // distance is 340 and the wrapped distance is 20, so this is true.
            return if (MathUtils.signsDiffer(startLon, endLon)) {
                val forwardDistance = abs(startLon - endLon)
                val wrappedDistance = abs(min(startLon, endLon) + 360 - max(startLon, endLon))

                wrappedDistance < forwardDistance
            } else {
                false
            }
        }

        /**
         * Wrap the given degree value around at 360.
         */
        public fun wrapDegreesFloat(degrees: Float): Float {
            return MathUtils.floatMod(degrees, 360)
        }

        /**
         * Wrap the given degree value around at 360.
         */
        public fun wrapDegreesInt(degrees: Int): Int {
            return MathUtils.intMod(degrees, 360)
        }

        /**
         * Generic function to wrap a value within a range [min, max]
         */
        fun wrapRange(value: Double, min: Double, max: Double): Double {
            val range = max - min
            return when {
                // The value is shifted by whole ranges. For wrapRange(200, -180, 180), (200 + 180)
                // / 360 truncates to 1, giving -160. For -200 the result is 160.
                value < min -> value + range * (((Math.rint(abs(value)) + max) / range).toInt())
                value > max -> value - range * (((Math.rint(abs(value)) + max) / range).toInt())
                else -> value
            }
        }

        /**
         * Normalize latitude to the range [-90, 90]
         */
        public fun normalizeLatitude(lat: Double): Double {
            // Latitude past a pole wraps to the opposite end instead of reflecting: 100 gives -80.
            return wrapRange(lat, -90.0, 90.0)
        }

        public fun normalizeLongitude(lon: Double): Double {
            return wrapRange(lon, -180.0, 180.0)
        }
    }
}
