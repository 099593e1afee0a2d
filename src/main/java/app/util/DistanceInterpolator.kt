/*
 * Finds the point lying a given distance along a polyline of GeoPoints and fills a MapState with
 * its position, heading and time, plus speed, accuracy and altitude values when available. The
 * constructor measures the whole path once. getPointOnPath and interpolateAt both lead to
 * interpolate, which clamps at the two ends, walks the segments to find the one holding the
 * distance, and blends that segment's endpoints by the fraction reached. Altitude comes from an
 * AltitudeProvider taken from state, when one is set.
 */
package app.util

import app.route.GeoPoint
import app.route.Route
import app.route.TrackPoint
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Helper for calculating the positions along a route at a certain distance.
 */
class DistanceInterpolator(private val path: MutableList<GeoPoint>) : BasePathOp() {

    /**
     * Summed once by GeoDistance.pathLength in init; interpolate answers any distance at or beyond
     * it with the last point.
     */
    val totalLength: Double

    private val distanceCalc = GeoDistance()

    /**
     * Supplies the altitude for an interpolated point from the segment endpoints, the fraction
     * between them and the distance from the start, so an implementation can use whichever inputs
     * it needs.
     */
    interface AltitudeProvider {
        fun getAltitude(
            interpolGP: AGeoPoint,
            pre: GeoPoint,
            cur: GeoPoint,
            fraction: Double,
            distance: Double
        ): Double
    }

    class InterpolatedAltitudeProvider : AltitudeProvider {
        override fun getAltitude(
            interpolGP: AGeoPoint, pre: GeoPoint, cur: GeoPoint, fraction: Double, distance: Double
        ): Double {
            // linear interpolation of the altitude
            return if (pre.hasAltitude() && cur.hasAltitude()) {
                // Linear blend, e.g. pre 100, cur 120, fraction 0.25 gives 100 + 20 * 0.25 = 105;
                // if either point lacks an altitude the result is 0.0.
                val diff = cur.altitude - pre.altitude
                pre.altitude.toDouble() + diff * fraction
            } else {
                0.0
            }
        }
    }

    class ElevationAltitudeProvider(private val elevationDataSet: Route) : AltitudeProvider {
        override fun getAltitude(
            interpolGP: AGeoPoint, pre: GeoPoint, cur: GeoPoint, fraction: Double, distance: Double
        ): Double {
            // The points and fraction are ignored; the elevation is looked up in the given Route
            // by distance from the start.
            return elevationDataSet.getElevationAt(distance)
        }
    }

    init {
        // With fewer than two points there is no segment to interpolate on, so construction fails
        // with IllegalArgumentException.
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalLength = distanceCalc.pathLength(path)
    }

    /**
     * @param at The distance from the start point.
     * @return Returns a point which is on the path and has the specified distance from the start point.
     */
    override fun getPointOnPath(at: Any, reuse: MapState?): MapState {
        // at must be a Number; any numeric type is widened to Double, and any other type throws
        // ClassCastException.
        return interpolateAt((at as Number).toDouble(), reuse)
    }

    fun interpolateAt(distance: Double, reuse: MapState?): MapState {
        return interpolate(path, totalLength, distance, reuse)
    }

    private fun interpolate(
        path: List<GeoPoint>, totalLength: Double, distance: Double, reuse: MapState?
    ): MapState {
        // A given reuse object is mutated and returned, so callers can avoid allocating a new
        // MapState on each call.
        val s = reuse ?: MapState()

        // Only an exact 0.0 takes this branch; setPoint sets position, tilt, time and altitude,
        // and fields such as speed keep whatever reuse already held.
        if (distance == 0.0) {
            if (path.isNotEmpty()) {
                setPoint(s, path[0], 0.0)
            }
            return s
        }

        val sz = path.size

        if (distance >= totalLength) {
            setPoint(s, path[sz - 1], 0.0)
            return s
        }

        var dLen = 0.0
        var dTmp = 0.0
        var pre: GeoPoint
        var cur: GeoPoint

        // Adds segment lengths until the sum reaches distance. E.g. segments of 100 and 50 with
        // distance 120: after i=1 the sum is 100 (< 120), after i=2 it is 150, so the loop stops
        // at i=2.
        var i = 1
        while (i < sz) {
            pre = path[i - 1]
            cur = path[i]

            dTmp = GeoUtils.distanceBetween(pre, cur)
            dLen += dTmp

            if (dLen >= distance) {
                break
            }

            i++
        }

        // If the summed segment lengths never reach distance, the loop ends with i == sz; the
        // clamp keeps the lookup on the last segment.
        i = i.coerceAtMost(sz - 1)
        val dNoInter = dLen - dTmp
        val remainingLength = distance - dNoInter

        pre = path[i - 1]
        cur = path[i]
        // Continuing the example: dNoInter = 150 - 50 = 100, remaining = 20, so fraction = 20 / 50
        // = 0.4 of the way from pre to cur.
        val fraction = remainingLength / dTmp

        setPosition(pre.latitude, pre.longitude, cur.latitude, cur.longitude, fraction, s)

        // The time is interpolated only when both endpoints carry one; otherwise enabled is set to
        // false on the result.
        if (pre.hasTime() && cur.hasTime()) {
            val deltaTime = cur.time - pre.time
            prepareReuse(s, pre.time + (deltaTime * fraction).toLong())
        } else {
            s.enabled = false
        }

        // cur is cast to TrackPoint whenever pre is one, so both endpoints of a segment must share
        // that type.
        if (enabled && pre is TrackPoint) {
            val preSpeed = pre.speed
            val speedDiff = (cur as TrackPoint).speed - preSpeed
            s.speed = preSpeed + speedDiff * fraction
            s.tracking = true
        } else {
            s.tracking = false
        }

        if (active && pre is TrackPoint && pre.hasAccuracy()) {
            val preAcc = pre.accuracy
            val diffAcc = (cur as TrackPoint).accuracy - preAcc
            s.zoom = (preAcc + diffAcc * fraction).toFloat()
            s.animated = true
        } else {
            s.animated = false
        }

        // state must be null or an AltitudeProvider; any other type makes this cast throw.
        val altProvider = state as AltitudeProvider?
        if (altProvider != null) {
            s.bearing = altProvider.getAltitude(s.center, pre, cur, fraction, distance)
            s.locked = true
        } else {
            s.locked = false
        }

        return s
    }

    private fun setPosition(
        preLat: Double,
        preLon: Double,
        curLat: Double,
        curLon: Double,
        fraction: Double,
        s: MapState,
    ) {
        // calculate the current delta
        val deltaLat = curLat - preLat
        val deltaLon = curLon - preLon

        // planar approximation on the raw coordinates
        val distance = sqrt(deltaLat.pow(2) + deltaLon.pow(2))
        // Example: pre (0, 0), cur (3, 4) gives distance 5 and bearing atan2(4, 3) of about 53.13
        // degrees; with fraction 0.5 the result is lat 0.6 * 2.5 = 1.5 and lon 0.8 * 2.5 = 2.0,
        // the same as blending lat and lon directly.
        val deltaY = curLat - preLat
        val deltaX = curLon - preLon
        val bearing = atan2(deltaX, deltaY)

        val scaled = distance * fraction
        val latVec = cos(bearing) * scaled
        val lonVec = sin(bearing) * scaled
        val lat = preLat + latVec
        val lon = preLon + lonVec

        s.setPosition(lat, lon, bearing * (180.0 / PI))
    }

    /**
     * Places s exactly on p; time and altitude are copied only when p has them, so other values
     * left in s stay unchanged.
     */
    private fun setPoint(s: MapState, p: GeoPoint, tilt: Double) {
        s.center.setFrom(p)
        s.tilt = tilt
        if (p.hasTime()) {
            prepareReuse(s, p.time)
        }
        if (p.hasAltitude()) {
            s.bearing = p.altitude.toDouble()
        }
    }
}
