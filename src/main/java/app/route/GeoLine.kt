package app.route

import app.util.GeoUtils
import com.miberen.mapapp.model.AGeoPoint

/**
 * Simple geo line holding a start and end point.
 *
 * @param p0 Start point
 * @param p1 End point
 */
data class GeoLine(var p0: AGeoPoint = AGeoPoint(), var p1: AGeoPoint = AGeoPoint()) {

    /** The distance between [p0] and [p1]. */
    private var distance = 0.0

    /**
     * Set the line coordinates.
     *
     * @return This instance.
     */
    fun setCoords(lat1: Double, long1: Double, lat2: Double, long2: Double): GeoLine {
        p0.set(lat1, long1)
        p1.set(lat2, long2)
        distance = GeoUtils.distanceBetween(p0, p1)

        return this
    }

    /**
     * Set the line from an other line.
     *
     * @return This instance.
     */
    fun setLine(other: GeoLine): GeoLine {
        return setPoints(other.p0, other.p1)
    }

    /**
     * Set the line's start and end point.
     *
     * @return This instance.
     */
    fun setPoints(p0: AGeoPoint, p1: AGeoPoint): GeoLine {
        return setCoords(p0.latitude, p0.longitude, p1.latitude, p1.longitude)
    }
}
