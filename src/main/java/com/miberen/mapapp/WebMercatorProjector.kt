/*
 * Converts EPSG:3857 x/y values to latitude and longitude through WmsUtil, writing into the point
 * the caller supplies.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint
import app.wms.WmsUtil

/**
 * Converts coordinates of EPSG:3857 to latitude/longitude.
 */
class WebMercatorProjector : PointConverter {

    private val crsName = "urn:ogc:def:crs:EPSG::3857"
    private val projector = WmsUtil()

    override fun convert(x: Double, y: Double, reuseGP: AGeoPoint): Boolean {
        projector.toLatLon(x, y, reuseGP)

        // Returns true for every input.
        return true
    }
}
