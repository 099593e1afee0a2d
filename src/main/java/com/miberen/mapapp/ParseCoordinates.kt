/*
 * Reads the input fields of the activity that match the selected coordinate format, parses them
 * with the activity's parse helpers and returns a labelled coordinate, or null when parsing gives
 * none. For the lat/lon and degree formats, when reference systems are enabled and one is
 * selected, the parsed point is reprojected through projReg into the activity's shared projResult
 * buffer and labelled with that system's label. Otherwise the coordinate carries the format's own
 * label.
 */
package com.miberen.mapapp

import android.widget.EditText
import app.util.CoordinateFormat

/**
 * Parse the coordinates from the UI
 *
 * @param cf coordinate format
 * @param pluginCoord the coordinate set from the plugin
 * @return the coordinate set.
 */
fun parseCoordinates(ctx: AddWaypointFromCoordinatesActivity, cf: CoordinateFormat, pluginCoord: AddWaypointFromCoordinatesActivity.Coord?): AddWaypointFromCoordinatesActivity.Coord? {
    // Acts as a lateinit check: a null field throws UninitializedPropertyAccessException naming
    // varName.
    fun getRawText(tf: EditText?, varName: String): String {
        return (tf ?: throw UninitializedPropertyAccessException("lateinit property $varName has not been initialized")).text.toString()
    }

    // Gives trimmed text; the MGRS and UTM zone fields use getRawText instead, so their whitespace
    // is passed through unchanged.
    fun getText(tf: EditText?, varName: String): String {
        return getRawText(tf, varName).trim()
    }

    return when (cf.getType()) {
        CoordinateFormat.FormatType.LatLon -> {
            val lonStr = getText(ctx.lonET, "lonET")
            val latStr = getText(ctx.latET, "latET")
            val c = ctx.parseLatLonStatic(lonStr, latStr)
            val refSys = ctx.refSystem
            if (!ctx.isNoRefSystems && refSys != null) {
                val projReg = ctx.projReg ?: throw UninitializedPropertyAccessException("lateinit property projReg has not been initialized")
                // transform writes into ctx.projResult, a buffer shared across calls, so it is
                // read right away; element 1 is passed first to Coord and element 0 second.
                projReg.transform(refSys.priorityEPSG, c!!.lon, c.lat, ctx.projResult, true, false)
                AddWaypointFromCoordinatesActivity.Coord(ctx.projResult[1], ctx.projResult[0])
                        .apply { name = refSys.label }
            } else {
                c?.name = cf.getLabel()
                c
            }
        }
        CoordinateFormat.FormatType.LatLonDegMin, CoordinateFormat.FormatType.LatLonDegMinSec -> {
            // The minutes-only format never reads the seconds fields and passes empty strings for
            // them.
            val useMinutes = cf.getType() == CoordinateFormat.FormatType.LatLonDegMin
            val lonDegStr = getText(ctx.lonDegET, "lonDegET")
            val lonMinStr = getText(ctx.lonMinET, "lonMinET")
            val lonSecStr = if (useMinutes) "" else getText(ctx.lonSecET, "lonSecET")
            val latDegStr = getText(ctx.latDegET, "latDegET")
            val latMinStr = getText(ctx.latMinET, "latMinET")
            val latSecStr = if (useMinutes) "" else getText(ctx.latSecET, "latSecET")

            val c = ctx.parseDegMinSecStatic(lonDegStr, lonMinStr, lonSecStr, latDegStr, latMinStr, latSecStr)
            // A null parse result skips reprojection and labelling, so the branch returns null.
            c?.let {
                val refSys = ctx.refSystem
                if (!ctx.isNoRefSystems && refSys != null) {
                    val projReg = ctx.projReg ?: throw UninitializedPropertyAccessException("lateinit property projReg has not been initialized")
                    projReg.transform(refSys.priorityEPSG, it.lon, it.lat, ctx.projResult, true, false)
                    AddWaypointFromCoordinatesActivity.Coord(ctx.projResult[1], ctx.projResult[0])
                            .apply { name = refSys.label }
                } else {
                    it.name = cf.getLabel()
                    c
                }
            }
        }
        CoordinateFormat.FormatType.MGRS -> {
            val mgrsStr = getRawText(ctx.mgrsET, "mgrsET")
            val c = ctx.parseMgrsStatic(mgrsStr)
            c?.name = cf.getLabel()
            c
        }
        CoordinateFormat.FormatType.UTM -> {
            val eastingStr = getText(ctx.eastingET, "eastingET")
            val northingStr = getText(ctx.northingET, "northingET")
            val zoneStr = getRawText(ctx.utmZoneET, "utmZoneET")
            val c = ctx.parseUtmStatic(zoneStr, eastingStr, northingStr)
            c?.name = cf.getLabel()
            c
        }
        // The plugin coordinate is returned as given, without a label being set.
        CoordinateFormat.FormatType.Plugin -> {
            pluginCoord
        }
        else -> {
            val eastingStr = getText(ctx.eastingET, "eastingET")
            val northingStr = getText(ctx.northingET, "northingET")

            val easting = eastingStr.toDouble()
            val northing = northingStr.toDouble()

            // Any format not matched above is handed to projectToCoordStatic together with the
            // format itself.
            ctx.projectToCoordStatic(cf, easting, northing)
        }
    }
}
