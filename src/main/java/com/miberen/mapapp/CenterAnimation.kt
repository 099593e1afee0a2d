/*
 * Animates the map center from a start point to an end point along the geodesic between them. The
 * distance and initial bearing are computed once, at construction. Each frame then moves the
 * center that share of the distance from the start along that bearing. The share is elapsed time
 * over duration, capped at 1 and shaped by the interpolator.
 */
package com.miberen.mapapp

import app.route.GeoPoint
import app.util.GeodesicCalculator
import com.miberen.mapapp.model.AGeoPoint

/**
 * Moves the map center from the start point towards the end point along the geodesic line between them.
 */
class CenterAnimation(durationMs: Long, startPoint: GeoPoint, endPoint: GeoPoint) : 
    MapAnimation(durationMs, startPoint, endPoint) {

    private val geodesic = GeodesicCalculator.VincentyGeodesic()
    private val tempStart = AGeoPoint().apply { 
        setFrom(startPoint) 
    }
    /**
     * Reused for every frame and overwritten by destinationFrom.
     */
    private val currentPoint = AGeoPoint()
    private val totalDistance: Double
    private var bearing = 0.0

    init {
        totalDistance = geodesic.distanceBetween(startPoint, endPoint)
        val inverseBetween = geodesic.inverseBetween(startPoint, endPoint)
        bearing = inverseBetween.initialBearing
    }

    override fun applyElapsed(elapsed: Long) {
        val mapSurface = mapSurface ?: return

        // A non-positive duration leaves the center unchanged. Example: durationMs 1000 and
        // elapsed 250 give linear progress 0.25; with a linear interpolator the center lands a
        // quarter of totalDistance from the start.
        if (durationMs > 0) {
            val linearProgress = minOf(1f, elapsed.toFloat() / durationMs)
            val interpolatedProgress = interpolator.getInterpolation(linearProgress)
            val interpolatedDistance = totalDistance * interpolatedProgress
            
            geodesic.destinationFrom(tempStart as GeoPoint, interpolatedDistance, bearing, currentPoint)
            mapSurface.setMapCenter(currentPoint)
        }
    }
}
