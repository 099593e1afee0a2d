/*
 * Picks a PointConverter by substring tests in order: CRS84, EPSG::3857 and EPSG::2193 get fixed
 * converters, and other EPSG names are looked up by code.
 */
package com.miberen.mapapp

import com.miberen.mapapp.EpsgProjections

object CrsFactory {

    fun createCrs(crsName: String): PointConverter? {
        return if (crsName.contains("CRS84")) {
            Wgs84Projection()
        } else if (crsName.contains("EPSG::3857")) {
            WebMercatorProjector()
        } else if (crsName.contains("EPSG::2193")) {
            NzTmToLatLon()
        } else {
            val eidx = crsName.indexOf("EPSG::")
            if (eidx != -1) {
                // For "urn:ogc:def:crs:EPSG::27700" this yields "27700"; an unknown code or a name
                // without "EPSG::" gives null.
                val epsgNr = crsName.substring(eidx + "EPSG::".length)
                val epsgProj = EpsgProjections.fromEpsgCode(epsgNr)
                if (epsgProj != null) {
                    CoordinateConverter(crsName, epsgProj.toInt())
                } else null
            } else null
        }
    }
}
