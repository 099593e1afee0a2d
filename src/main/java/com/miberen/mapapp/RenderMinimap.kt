package com.miberen.mapapp

import java.io.IOException
import util.logErrorTagged

/**
 * Render a minimap tile for the given coordinate.
 *
 * @param c the coordinate.
 * @return the rendered tile, or null if rendering failed.
 */
fun renderMinimap(ctx: AddWaypointFromCoordinatesActivity, c: AddWaypointFromCoordinatesActivity.Coord): Any? {
    try {
        return (ctx.minimapRenderer ?: throw UninitializedPropertyAccessException("lateinit property minimapRenderer has not been initialized")).renderTile(c.lat, c.lon)
    } catch (e: IOException) {
        e.logErrorTagged()
        ctx.previewImage = null
    }
    return null
}
