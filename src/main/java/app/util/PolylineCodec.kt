/*
 * Converts lists of points to and from a compact text form, and back. Each value is scaled
 * (latitude and longitude by 1E5, altitude by 100), stored as the difference from the previous
 * point, and written as 5-bit chunks shifted into printable characters. encodePolyline calls
 * encodePolylineValues, which calls appendEncodedValue once per value. Both decode methods reverse
 * the steps, keeping running sums of lat, lng and alt across points. Encoder and decoder must
 * agree on the altitude flag, because altitude adds a third value to every point.
 */
package app.util

import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.floor

/**
 * A Google polyline codec.
 */
class PolylineCodec {
    /**
     * Serialize the given value.
     */
    private fun appendEncodedValue(sb: StringBuilder, v: Int) {
        // Shifting left and inverting negatives puts the sign in the low bit, e.g. 1 becomes 2
        // while -1 becomes -2 and then 1.
        var intValue = v
        intValue = intValue shl 1
        if (intValue < 0)
            intValue = intValue.inv()

        // Chunks are emitted least significant first, and every chunk except the last carries 0x20
        // as a continuation flag. For v = 17, intValue is 34, so '@'+33 = 'a' (chunk 2 plus the
        // flag) is written, then 34 shr 5 = 1 gives '@'.
        while (intValue >= 0x20) {
            sb.append(((0x20 or (intValue and 0x1f)) + 63).toChar())
            intValue = intValue shr 5
        }
        sb.append((intValue + 63).toChar())
    }

    /**
     * Decode a given polyline into coordinates.
     *
     * @param encodedValue the polyline
     * @param hasAltitude whether or not the polyline contains elevation
     * @return a list with coordinates from the given polyline
     */
    fun decodePolyline(encodedValue: String, hasAltitude: Boolean = false): ArrayList<AGeoPoint> {
        var intArrayIndex = 0
        var lat = 0
        var lng = 0
        var alt = 0
        val resultPoints = ArrayList<AGeoPoint>()
        val len = encodedValue.length

        while (intArrayIndex < len) {
            /* next value */
            var bitShift = 0
            var result = 0

            while (true) {
                // A value whose last character still has the continuation flag makes the index run
                // past the end of the string, and the string access then throws.
                val b = encodedValue[intArrayIndex++].toInt() - 63
                // The infix calls bind left to right, so this is (b and 0x1f) shl bitShift, which
                // places each 5-bit chunk above the ones already read.
                result = result or (b and 0x1f shl bitShift)
                bitShift += 5
                if (b < 0x20)
                    break
            }

            // An odd result marks a negative delta: 1 gives 0.inv() = -1, while 34 gives 17.
            val dLat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dLat
            bitShift = 0
            result = 0

            while (true) {
                val b = encodedValue[intArrayIndex++].toInt() - 63
                result = result or (b and 0x1f shl bitShift)
                bitShift += 5
                if (b < 0x20)
                    break
            }

            val dLon = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dLon

            if (hasAltitude) {
                bitShift = 0
                result = 0

                while (true) {
                    val b = encodedValue[intArrayIndex++].toInt() - 63
                    result = result or (b and 0x1f shl bitShift)
                    bitShift += 5
                    if (b < 0x20)
                        break
                }

                val dAlt = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                alt += dAlt
                // The altitude is divided in float precision here, unlike the double division in
                // decodePolylineChecked.
                resultPoints.add(AGeoPoint(lat / 1E5, lng / 1E5, alt.toFloat() / 1E2f))
            } else {
                // The coordinates are running sums of all deltas so far, so one bad value shifts
                // every later point.
                resultPoints.add(AGeoPoint(lat / 1E5, lng / 1E5))
            }
        }
        return resultPoints
    }

    /**
     * Like [decodePolyline], but the altitude is divided in double precision.
     */
    @Suppress("SameParameterValue")
    fun decodePolylineChecked(encodedValue: String, hasAltitude: Boolean): ArrayList<AGeoPoint> {
        var intArrayIndex = 0
        var lat = 0
        var lng = 0
        var alt = 0
        val resultPoints = ArrayList<AGeoPoint>()
        val len = encodedValue.length

        while (intArrayIndex < len) {
            /* next value */
            var bitShift = 0
            var result = 0

            while (true) {
                val b = encodedValue[intArrayIndex++].toInt() - 63
                result = result or (b and 0x1f shl bitShift)
                bitShift += 5
                if (b < 0x20) break
            }

            val dLat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dLat
            bitShift = 0
            result = 0

            while (true) {
                val b = encodedValue[intArrayIndex++].toInt() - 63
                result = result or (b and 0x1f shl bitShift)
                bitShift += 5
                if (b < 0x20) break
            }

            val dLon = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dLon

            if (hasAltitude) {
                bitShift = 0
                result = 0

                while (true) {
                    val b = encodedValue[intArrayIndex++].toInt() - 63
                    result = result or (b and 0x1f shl bitShift)
                    bitShift += 5
                    if (b < 0x20) break
                }

                val dAlt = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                alt += dAlt
                // The altitude is divided as a double and only then narrowed to float.
                resultPoints.add(AGeoPoint(lat / 1E5, lng / 1E5, (alt / 1E2).toFloat()))
            } else {
                resultPoints.add(AGeoPoint(lat / 1E5, lng / 1E5))
            }
        }
        return resultPoints
    }

    /**
     * Encode the given [GeoPoint]-List as a polyline string.
     *
     * @param poly a list of coordinates
     * @return a polyline string
     */
    fun encodePolyline(poly: List<GeoPoint>): String {
        if (poly.isEmpty())
            return ""

        return encodePolylineValues(poly, false)
    }

    /**
     * Serialize the given list of points as a polyline.
     */
    fun encodePolylineValues(poly: List<GeoPoint>, withAltitude: Boolean): String {
        val sb = StringBuilder()
        var prevLat = 0
        var prevLon = 0
        var prevAlt = 0

        for (point in poly) {
            // floor truncates toward negative infinity, e.g. 49.123456 becomes 4912345 and
            // -0.000001 becomes -1, so the decoded values can sit just below the input.
            val iLat = floor(point.latitude * 1E5).toInt()
            appendEncodedValue(sb, iLat - prevLat)
            prevLat = iLat
            val iLon = floor(point.longitude * 1E5).toInt()
            appendEncodedValue(sb, iLon - prevLon)
            if (withAltitude) {
                // A point without an altitude repeats the previous one, which encodes a delta of
                // 0.
                val iAlt = if (point.hasAltitude()) floor(point.altitude * 100).toInt() else prevAlt
                appendEncodedValue(sb, iAlt - prevAlt)
                prevAlt = iAlt
            }
            // prevLon is only read by the longitude delta, so updating it after the altitude step
            // does not change the output.
            prevLon = iLon
        }
        return sb.toString()
    }

    companion object {
        private val helper = GeoDistance()
    }
}
