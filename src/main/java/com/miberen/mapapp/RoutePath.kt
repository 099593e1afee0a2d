/*
 * Tracks progress along an ordered list of geo points as location fixes arrive. It moves a current
 * target point forward and recomputes the remaining path length. updateLocation is the entry
 * point: it drops inaccurate fixes and advances when within 25 of the target. When a
 * MovementTracker reports steady movement away from the target, it jumps to the nearest later
 * point. Reaching the last index sets atWaypoint, and the next fix within 25 of that point marks
 * the route finished. The constructor needs a non-empty list because it reads the first and last
 * elements.
 */
package com.miberen.mapapp

import android.location.Location
import app.util.GeoDistance
import app.util.GeoUtils
import app.util.AppLog as Logger
import com.miberen.mapapp.model.AGeoPoint
import java.util.ArrayList

class RoutePath(route: ArrayList<AGeoPoint>) {

    private val route: ArrayList<AGeoPoint> = route
    /**
     * Fixed at construction and used as the bound for every index check.
     */
    private val routeSize: Int = route.size

    private val distanceCalc = GeoDistance()

    private var currentIndex = 0
    /**
     * The point the user is heading to; it starts at index 0.
     */
    var currentPoint: AGeoPoint? = null
        private set
    private var nextPoint: AGeoPoint? = null

    private val destination: AGeoPoint = route[route.size - 1]

    val totalDistance: Double

    var remainingDistance: Double = 0.0
        private set

    var isFinished = false
        private set
    /**
     * True while currentIndex is the last index. The next arrival within range then finishes the
     * route instead of trying to advance.
     */
    private var atWaypoint = false

    private var movementTracker: MovementTracker? = null
    private var trendTracker: MovementTracker? = null

    private var lastLocation: Location? = null

    init {
        this.currentPoint = route[currentIndex]
        this.totalDistance = GeoUtils.pathLength(route)
        this.remainingDistance = totalDistance
    }

    /**
     * Finds the closest point in the remaining route ahead of the current position.
     */
    private fun findClosestAhead(location: Location): AGeoPoint? {
        val latitude = location.latitude
        val longitude = location.longitude

        var closestPoint: AGeoPoint? = null
        var distance = Integer.MAX_VALUE.toDouble()
        // Searches only indices after currentIndex, so the position never moves backward. It
        // returns null when the target is already the last point. With the strict comparison, ties
        // keep the earlier index.
        for (index in currentIndex + 1 until routeSize) {
            val geoPoint = route[index]
            val d =
                distanceCalc.distanceToCoords(geoPoint, latitude, longitude)
            if (d < distance) {
                distance = d
                closestPoint = geoPoint
            }
        }

        return closestPoint
    }

    private fun isAtEnd(): Boolean {
        return currentIndex == routeSize - 1
    }

    /**
     * Checks if the user seems to be diverging from the route. For this case, the user
     * must constantly increase the distance to the next waypoint without approaching it
     * for some time.
     */
    private fun isDivergingFromRoute(location: Location, distanceToNextPoint: Double): Boolean {
        // Track moving away from next waypoint
        if (movementTracker == null) {
            // Created lazily and cleared whenever the target changes, so the trend restarts for
            // each new point.
            movementTracker = MovementTracker()
        }
        movementTracker!!.update(distanceToNextPoint)

        // The first AWAY step sets the count to 0, so divergence needs three moves away of more
        // than 10 each. For example, readings of 100, 115, 130 and 145 reach a count of 2.
        return movementTracker!!.trend == MovementTracker.Trend.AWAY && movementTracker!!.trendCount >= 2
    }

    private fun advanceToNextPoint(): Boolean {
        // Returns false without changes when already at the last index.
        if (currentIndex < routeSize - 1) {
            currentIndex++
            currentPoint = route[currentIndex]
            movementTracker = null
            trendTracker = null

            nextPoint = if (currentIndex < routeSize - 2) {
                route[currentIndex + 1]
            } else null

            updateRemainingDistance()
            return true
        }
        return false
    }

    private fun skipToNearestPoint(location: Location): Boolean {
        val nearestPoint = findClosestAhead(location)
        if (nearestPoint != null) {
            val i = route.indexOf(nearestPoint)
            // Only a strictly later index is accepted, keeping progress forward-only.
            if (i > currentIndex) {
                currentPoint = nearestPoint
                currentIndex = i
                movementTracker = null
                trendTracker = null

                nextPoint = if (currentIndex < routeSize - 2) {
                    route[currentIndex + 1]
                } else null

                updateRemainingDistance()
                return true
            }
        }
        return false
    }

    private fun updateRemainingDistance() {
        // Recomputed from the route starting at currentIndex each time the target changes.
        remainingDistance = GeoUtils.pathLengthFrom(route, currentIndex)
    }

    fun getCurrentLabel(): String {
        if (currentPoint != null) {
            var label = currentPoint!!.getExtra("label")
            if (label != null) {
                return label
            }
        }

        // Falls back to the 1-based position, e.g. index 0 gives "1".
        return (currentIndex + 1).toString()
    }

    /**
     * Returns true when this fix is the first one accepted, advances or skips the target, or
     * finishes the route. Otherwise it returns false.
     */
    fun updateLocation(loc: Location): Boolean {
        if (isFinished) return false
        // Fixes reporting accuracy above 150 are dropped; fixes with no accuracy are accepted.
        if (loc.hasAccuracy() && loc.accuracy > 150f) return false

        // The first accepted fix is only stored; distance checks start with the second.
        if (lastLocation == null) {
            lastLocation = loc
            return true
        }

        val distanceToNextPoint =
            distanceCalc.distanceToCoords(currentPoint!!, loc.latitude, loc.longitude)

        lastLocation = loc

        // With three points, arriving at index 1 advances to index 2, and isAtEnd sets atWaypoint.
        // The next fix within 25 of point 2 then finishes the route.
        if (distanceToNextPoint <= 25) {
            if (atWaypoint) {
                isFinished = true
                return true
            }

            val res = advanceToNextPoint()
            atWaypoint = isAtEnd()
            return res
        }

        if (isDivergingFromRoute(loc, distanceToNextPoint)) {
            val res = skipToNearestPoint(loc)
            atWaypoint = isAtEnd()
            return res
        }

        return false
    }

    /**
     * Turns successive distances into a direction and counts how many further significant steps
     * continued it.
     */
    private class MovementTracker {
        var trend: Trend? = null
            private set
        var trendCount = 0
            private set

        private var lastDistance = -1.0
        private var minDistance = 0.0

        enum class Trend {
            TOWARDS,
            AWAY
        }

        fun update(distance: Double) {
            // -1.0 marks that no reading exists yet; the first reading only sets the baseline.
            if (lastDistance == -1.0) {
                lastDistance = distance
                minDistance = distance
                return
            }

            // A positive delta means the distance shrank, i.e. movement towards the target.
            val delta = lastDistance - distance
            Logger.d("delta: $delta")

            // changes of up to 10 are ignored
            if (delta > 10) {
                if (trend == Trend.TOWARDS) {
                    trendCount++
                } else {
                    trend = Trend.TOWARDS
                    trendCount = 0
                }
                // lastDistance moves only on changes beyond 10. Slow drift therefore builds up
                // until it differs from the last recorded value by more than 10.
                lastDistance = distance
            } else if (delta < -10) {
                if (trend == Trend.AWAY) {
                    trendCount++
                } else {
                    trend = Trend.AWAY
                    trendCount = 0
                }
                lastDistance = distance
            }

            // Track minimum distance
            if (distance < minDistance) {
                minDistance = distance
            }

            Logger.d(if (trend == Trend.AWAY) "moving away" else "moving towards")
        }

        companion object
    }

    companion object
}
