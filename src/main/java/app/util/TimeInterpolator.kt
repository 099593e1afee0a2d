/*
 * Finds the point a track reaches at a given timestamp and fills a MapState with its position,
 * heading, distance from the start, time and optional speed, accuracy and altitude. The
 * constructor records the start and end times and measures the whole path once. interpolate clamps
 * times outside that range to the end points, walks the segments by accumulated time to find the
 * enclosing one, and blends its endpoints by the fraction of elapsed time. Altitude comes from an
 * AltitudeProvider taken from state, when one is set.
 */
package app.util

import app.route.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Interpolation along a time based path.
 */
class TimeInterpolator(private val path: MutableList<TrackPoint>) : BasePathOp() {

    val totalDistance: Double

    val startTime: Long
    val endTime: Long

    val duration: Long

    private val distanceCalc = GeoDistance()

    init {
        // With fewer than two points there is no segment to interpolate on, so construction fails
        // with IllegalArgumentException.
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalDistance = distanceCalc.pathLength(path)
        startTime = path[0].time
        endTime = path[path.size - 1].time
        // Taken from the first and last points, so the path is expected in time order.
        duration = endTime - startTime
    }

    /**
     * @param at The time to interpolate at.
     * @return Returns a point which is on the path at the specified time.
     */
    override fun getPointOnPath(at: Any, reuse: MapState?): MapState {
        // at must be a Number; it is converted to Long milliseconds, and any other type throws
        // ClassCastException.
        return interpolateAt((at as Number).toLong(), reuse)
    }

    fun interpolateAt(time: Long, reuse: MapState?): MapState {
        return interpolate(path, time, reuse)
    }

    private fun interpolate(path: List<TrackPoint>, time: Long, reuse: MapState?): MapState {
        val s = reuse ?: MapState()

        // Times at or outside the range snap to an end point, with distanceFromStart set to 0 or
        // totalDistance accordingly.
        if (time <= startTime) {
            if (path.isNotEmpty()) {
                setPoint(s, path[0], 0.0)
                s.distanceFromStart = 0.0
                s.dirty = true
            }
            return s
        }

        val sz = path.size

        if (time >= endTime) {
            setPoint(s, path[sz - 1], 0.0)
            s.distanceFromStart = totalDistance
            s.dirty = true
            return s
        }

        var curTime = startTime
        var dTmp = 0L

        var dLen = 0.0

        var pre: TrackPoint
        var cur: TrackPoint

        var i = 1
        // curTime starts at startTime and adds each segment's time difference, so it equals
        // cur.time. Since time is below endTime, the loop always breaks before i reaches sz. dLen
        // only counts segments that are fully passed.
        while (i < sz) {
            pre = path[i - 1]
            cur = path[i]

            dTmp = timeBetween(pre, cur)
            curTime += dTmp

            if (curTime >= time) {
                break
            }

            dLen += distanceCalc.distanceBetween(pre, cur)
            i++
        }

        val dTimeNoInter = curTime - dTmp
        val dTimeRemaining = time - dTimeNoInter

        pre = path[i - 1]
        cur = path[i]
        // Example: times 0, 10 and 30 with time 18 stop at i=2 with curTime 30 and dTmp 20; 18 -
        // 10 = 8 remaining, so fraction = 8 / 20 = 0.4.
        val fraction = dTimeRemaining / dTmp.toDouble()

        setPosition(pre.latitude, pre.longitude, cur.latitude, cur.longitude, fraction, s)

        // The partial segment is measured from pre to the interpolated center and added to the
        // distance of the completed segments.
        s.distanceFromStart = dLen + distanceCalc.distanceBetween(pre, s.center)
        s.dirty = true

        val deltaTime = cur.time - pre.time
        prepareReuse(s, pre.time + (deltaTime * fraction).toLong())

        if (enabled) {
            val preSpeed = pre.speed
            val speedDiff = cur.speed - preSpeed
            s.speed = preSpeed + speedDiff * fraction
            s.tracking = true
        } else {
            s.tracking = false
        }

        if (active && pre.hasAccuracy()) {
            val preAcc = pre.accuracy
            val diffAcc = cur.accuracy - preAcc
            s.zoom = (preAcc + diffAcc * fraction).toFloat()
            s.animated = true
        } else {
            s.animated = false
        }

        // state must be null or a DistanceInterpolator.AltitudeProvider; the provider receives
        // dLen, the distance up to pre, not up to the interpolated point.
        val altProvider = state as DistanceInterpolator.AltitudeProvider?
        if (altProvider != null) {
            s.bearing = altProvider.getAltitude(s.center, pre, cur, fraction, dLen)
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
        val deltaY = curLat - preLat
        val deltaX = curLon - preLon
        // Example: pre (0, 0), cur (3, 4) gives distance 5 and bearing of about 53.13 degrees;
        // fraction 0.5 yields lat 1.5 and lon 2.0, the same as blending each coordinate directly.
        val bearing = atan2(deltaX, deltaY)

        val scaled = distance * fraction
        val latVec = cos(bearing) * scaled
        val lonVec = sin(bearing) * scaled
        val lat = preLat + latVec
        val lon = preLon + lonVec

        s.setPosition(lat, lon, bearing * (180.0 / PI))
    }

    private fun setPoint(s: MapState, p: TrackPoint, tilt: Double) {
        s.center.setFrom(p)
        s.tilt = tilt
        // Unlike the GeoPoint version, the time is always copied, since every TrackPoint here is
        // treated as timed.
        prepareReuse(s, p.time)
        if (p.hasAltitude()) {
            s.bearing = p.altitude.toDouble()
        }
    }

    private fun timeBetween(pre: TrackPoint, cur: TrackPoint): Long {
        return (cur.time - pre.time)
    }
}
