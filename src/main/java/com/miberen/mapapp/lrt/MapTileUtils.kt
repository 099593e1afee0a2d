/*
 * Small helpers for cached map tiles. They round byte sizes up to filesystem blocks and check
 * whether a tile lies inside a layer's bounds. The companion loads the points of a track or route
 * and picks the label for a cached map entry.
 */
package com.miberen.mapapp.lrt

import android.content.Context

import app.db.RouteDatabase
import app.db.TrackDatabase
import app.model.ItemType
import com.miberen.mapapp.R.string as StringRes

import com.miberen.mapapp.OutOfBoundsTileLayer
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.BulkDownloadManager

class MapTileUtils {

    /**
     * Truncates bytes / blockSize and always adds one whole block. With blockSize 4096: 5000 bytes
     * gives 8192, 8192 bytes gives 12288, and 0 bytes gives 4096.
     */
    fun alignToBlock(blockSize: Long, bytes: Long): Long {
        return ((bytes / blockSize).toInt() + 1) * blockSize
    }

    /**
     * A layer that is not an OutOfBoundsTileLayer has no bounds, so every tile counts as
     * supported.
     */
    fun supportsBlock(tileLayer: TiledMapLayer, x: Long, y: Long, zoom: Int): Boolean {
        if (tileLayer !is OutOfBoundsTileLayer) return true

        return tileLayer.isTileInBounds(x, y, zoom)
    }

    companion object TrackRouteHelper {

        /**
         * Uses contour points when they exist, and plain route points only when the contour is
         * null.
         */
        private fun loadRoute(ctx: Context, id: Long): List<*>? {
            val routeDB = RouteDatabase.getOrCreate(ctx)
            var points: List<*>? = routeDB.getContourPoints(id)
            if (points == null) {
                points = routeDB.getRoutePoints(id)
            }
            return points
        }

        /**
         * A track returns only the points of its first segment. An unknown id, a track without
         * segments, or any other ItemType returns null.
         */
        fun loadPoints(ctx: Context, type: ItemType, id: Long): List<*>? {
            return when (type) {
                ItemType.Track -> {
                    val trackDB = TrackDatabase.getInstance(ctx)
                    val track = trackDB.getTrack(id)
                    if (track != null) {
                        if (track.getSegments().isNotEmpty()) {
                            track.getSegments()[0].getPoints()
                        } else null
                    } else null
                }

                ItemType.Route -> {
                    loadRoute(ctx, id)
                }

                else -> null
            }
        }

        /**
         * Matches the type string exactly. Any other value, including null, gets the generic
         * label.
         */
        fun getTypeLabel(ctx: Context, blkDlInfo: BulkDownloadManager.CachedMapInfo): String {
            return if (blkDlInfo.type == "track") {
                ctx.getString(StringRes.track)
            } else if (blkDlInfo.type == "route") {
                ctx.getString(StringRes.route)
            } else {
                ctx.getString(ResourceIds2.cached_map_type_other)
            }
        }
    }

}
