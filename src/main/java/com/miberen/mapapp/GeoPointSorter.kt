/*
 * Compares points by their distance to a reference coordinate, nearest first, recomputing both
 * distances on every comparison.
 */
package com.miberen.mapapp

import app.util.GeoDistance
import com.miberen.mapapp.model.AGeoPoint

/**
 * Orders points by their distance to the reference coordinates.
 */
class GeoPointSorter : Comparator<AGeoPoint> {
    /**
     * The reference starts at 0,0 and must be set before sorting; changing it mid-sort makes the
     * ordering inconsistent.
     */
    var refLatitude: Double = 0.0
    var refLongitude: Double = 0.0

    private val geoDistance = GeoDistance()

    override fun compare(lhs: AGeoPoint, rhs: AGeoPoint): Int {
        val d1 = geoDistance.distanceToCoords(lhs, refLatitude, refLongitude)
        val d2 = geoDistance.distanceToCoords(rhs, refLatitude, refLongitude)
        return d1.compareTo(d2)
    }
}
