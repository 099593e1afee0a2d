package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint

/**
 * New Zealand Transverse Mercator 2000 (EPSG:2193) to latitude/longitude, through the proj4 definition of
 * [EpsgProjections].
 */
class NzTmToLatLon : PointConverter {
    private val converter = CoordinateConverter("urn:ogc:def:crs:EPSG::2193", 2193)

    override fun convert(x: Double, y: Double, reuseGP: AGeoPoint): Boolean = converter.convert(x, y, reuseGP)
}
