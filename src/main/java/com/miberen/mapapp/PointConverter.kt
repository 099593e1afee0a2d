package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint

/**
 * Converts a coordinate pair of a coordinate reference system into a WGS84 latitude/longitude.
 */
interface PointConverter {

    /**
     * Convert [x]/[y] and set the result into [reuseGP].
     * @return true when the point could be converted
     */
    fun convert(x: Double, y: Double, reuseGP: AGeoPoint): Boolean
}
