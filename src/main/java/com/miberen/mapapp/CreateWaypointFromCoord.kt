package com.miberen.mapapp

import app.db.WayPointRepository
import com.miberen.mapapp.model.WayPoint

/**
 * Create a new waypoint from the given coordinate.
 *
 * @param name the waypoint name
 * @param coord the coordinate
 * @param ctx the context
 * @param descr an optional description
 * @return a new waypoint
 */
fun createWaypointFromCoord(name: String, coord: AddWaypointFromCoordinatesActivity.Coord, ctx: AddWaypointFromCoordinatesActivity, descr: String? = null): WayPoint {
    val wp = WayPoint(name, coord.lat, coord.lon, System.currentTimeMillis())
    descr?.let { if (!it.isBlank()) wp.setDescription(descr) }
    if (isAltitudeLoaded(ctx)) wp.setAltitude(getAltitude(ctx))

    // Blank or null descriptions are skipped, so the waypoint keeps its default description.
    if (getFolderId(ctx) != -1L) {
        wp.timestamp = getFolderId(ctx)
    }
    wp.setZoomLevel(12)

    // The waypoint is stored before it is returned, so callers always get a persisted instance.
    WayPointRepository.getOrCreate(ctx).insertWayPoint(wp)

    return wp
}
