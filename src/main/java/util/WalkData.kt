package util

import app.route.TrackPoint
import app.util.GeoDistance

/**
 * A recorded track prepared for a walk along it in time: the points with their timestamps and the distance
 * covered up to each one. [positionAt] interpolates between the two points around a moment.
 */
class WalkData(points: List<TrackPoint>) {
    private val timed = points.filter { it.time > 0L }.sortedBy { it.time }
    private val distances = DoubleArray(timed.size)

    val startTime: Long = timed.firstOrNull()?.time ?: 0L
    val endTime: Long = timed.lastOrNull()?.time ?: 0L
    val duration: Long get() = endTime - startTime

    init {
        val calc = GeoDistance()
        for (i in 1 until timed.size) {
            distances[i] = distances[i - 1] + calc.distanceBetween(timed[i - 1], timed[i])
        }
    }

    /** Fills [result] with the position at [time] (clamped to the walk's start and end). */
    fun positionAt(time: Long, result: PointOnPathResult): PointOnPathResult {
        if (timed.isEmpty()) return result
        val t = time.coerceIn(startTime, endTime)
        var i = timed.indexOfFirst { it.time >= t }.coerceAtLeast(1).coerceAtMost(timed.size - 1)
        if (timed.size == 1) i = 0
        val p1 = timed[i]
        val p0 = if (i > 0) timed[i - 1] else p1
        val dt = (p1.time - p0.time).toDouble()
        val f = if (dt > 0) (t - p0.time) / dt else 1.0
        result.point.set(p0.latitude + (p1.latitude - p0.latitude) * f, p0.longitude + (p1.longitude - p0.longitude) * f)
        result.time = t
        val d0 = distances[if (i > 0) i - 1 else 0]
        result.distance = d0 + (distances[i] - d0) * f
        val segSpeed = if (dt > 0) (distances[i] - d0) / (dt / 1000.0) else 0.0
        result.speed = if (p1.speed > 0f) (p0.speed + (p1.speed - p0.speed) * f) else segSpeed
        result.hasElevation = p0.altitude != 0f || p1.altitude != 0f
        result.elevation = p0.altitude + (p1.altitude - p0.altitude) * f
        result.acceleration = if (dt > 0) ((p1.speed - p0.speed) / (dt / 1000.0)).toFloat() else 0f
        return result
    }
}
