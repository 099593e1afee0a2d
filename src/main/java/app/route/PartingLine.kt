package app.route

import com.miberen.mapapp.model.AGeoPoint

/**
 * A line between two points that tells on which side of it a position lies
 * and whether a position has crossed it.
 */
data class PartingLine(private val p0: AGeoPoint, private val p1: AGeoPoint) {

    constructor(geoLine: GeoLine) : this(geoLine.p0, geoLine.p1)

    private var unset = false
    /**
     * Stays 0 until reset, so before that any point off the line counts as crossed.
     */
    var side = 0
        private set

    /** Returns -1, 0 or 1 depending on the side of the line. */
    fun sideOf(x: Double, y: Double): Int {
        // Points on the line through p0 and p1 give 0; resetAt passes latitude as x and longitude
        // as y.
        return (Math.signum((p1.longitude - p0.longitude) * (x - p0.latitude) - (p1.latitude - p0.latitude) * (y - p0.longitude))).toInt()
    }

    fun reset(x: Double, y: Double) {
        unset = false
        side = sideOf(x, y)
    }

    fun resetAt(startPoint: GeoPoint) {
        reset(startPoint.latitude, startPoint.longitude)
    }

    /** Returns true if point changed side of line since last check. */
    fun hasCrossed(x: Double, y: Double) : Boolean {
        if (unset) return true
        // side is not updated here, so every later check on the other side keeps returning true
        // until reset.
        return sideOf(x, y) != side
    }
}
