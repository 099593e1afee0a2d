package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint

/**
 * WGS84 (CRS84) coordinates: x is the longitude, y the latitude.
 */
class Wgs84Projection : PointConverter {
    override fun convert(x: Double, y: Double, reuseGP: AGeoPoint): Boolean {
        reuseGP.set(y, x)
        return true
    }
}
