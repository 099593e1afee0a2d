package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.route.GeoPoint
import com.miberen.mapapp.model.BBox84

/**
 * Base of the coordinate formatters: subclasses format a latitude/longitude pair with [format];
 * everything else (locations, points, bounds, output with the format name) is built on it.
 */
abstract class BaseCoordFormatter : LocationFormatter {

    /**
     * The name of the format (e.g. "UTM"), shown along with the formatted coordinates.
     */
    abstract fun getName(ctx: Context): String

    /**
     * Format the coordinates, the two values separated by [sep].
     */
    abstract fun format(lat: Double, lon: Double, sep: String): String

    override fun getDisplayName(ctx: Context): String = getName(ctx)

    override fun formatCoordinates(lat: Double, lng: Double, separator: String): String = format(lat, lng, separator)

    override fun formatCoordinatesWithContext(ctx: Context, lat: Double, lng: Double, separator: String): String =
        getName(ctx) + ": " + format(lat, lng, separator)

    override fun formatLocationOnly(loc: Location, separator: String): String =
        format(loc.latitude, loc.longitude, separator)

    override fun formatLocationWithContext(ctx: Context, loc: Location, separator: String): String =
        formatCoordinatesWithContext(ctx, loc.latitude, loc.longitude, separator)

    override fun formatUnit(point: GeoPoint, separator: String): String =
        format(point.latitude, point.longitude, separator)

    override fun formatUnitWithContext(ctx: Context, point: GeoPoint, separator: String): String =
        formatCoordinatesWithContext(ctx, point.latitude, point.longitude, separator)

    /**
     * The north-west and the south-east corner of [bounds], separated by a line break.
     */
    override fun formatBounds(bounds: BBox84, separator: String): String =
        format(bounds.getNorth(), bounds.getWest(), separator) + "\n" + format(bounds.getSouth(), bounds.getEast(), separator)
}
