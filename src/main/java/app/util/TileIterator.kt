package app.util

import app.map.tile.Projection
import app.map.tile.WebMercatorProjection
import app.route.DoublePoint
import app.route.LongPoint
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlin.math.abs

/**
 * Iterate over tile index values for a given geographic bounding box.
 *
 * Depending on the given type the order in which the tiles are returned will be different.
 */
class TileIterator(
    private val type: TileOrder = TileOrder.ZXY,
    projection: Projection? = null
) {
    /**
     * ZXY walks columns with y inner, ZYX walks rows with x inner, RADIAL spirals outward from the
     * box centre tile; all go zoom by zoom from minZoom.
     */
    enum class TileOrder {
        ZXY, ZYX, RADIAL
    }

    /**
     * Called during iteration for certain events.
     */
    interface Callback {
        /**
         * Called when a new zoom level is processed.
         */
        fun onRange(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long)

        /**
         * Called with new tile index values for given zoom level.
         * @param x The x-value.
         * @param y The y-value.
         * @param zoom The zoom level.
         */
        fun onTile(x: Long, y: Long, zoom: Int)

        /**
         * Called when iteration is done.
         */
        fun onDone()

        /**
         * Returns true if the iteration should be cancelled.
         */
        fun isCancelled(): Boolean
    }

    private var cache = HashMap<Any, Any>()

    var projection: Projection = projection ?: WebMercatorProjection()

    private fun iterateRadial(
        bbox: BBox84, nw: AGeoPoint, se: AGeoPoint, minZoom: Int, maxZoom: Int, callback: Callback, tileSize: Int
    ) {
        var quitLoop: Boolean

        // One walker serves every zoom level, so it is reset after each level.
        val w = SpiralWalker()

        val center = bbox.getCenter()

        var zoom = minZoom
        outer@ while (zoom <= maxZoom) {
            if (callback.isCancelled()) break

            val pi = LongPoint()
            // pi is reused for each conversion, so its x and y are copied out before the next
            // call.
            projection.lonLatToTileIndex(nw.longitude, nw.latitude, zoom, tileSize, pi)
            val wx1 = pi.x
            val wy1 = pi.y

            projection.lonLatToTileIndex(se.longitude, se.latitude, zoom, tileSize, pi)
            val wx2 = pi.x
            val wy2 = pi.y

            // The loops expect the north-west corner to give the smaller x and y indices;
            // otherwise the range is empty and only the centre tile is reported.
            callback.onRange(zoom, wx1, wx2, wy1, wy2)

            projection.lonLatToTileIndex(center.longitude, center.latitude, zoom, tileSize, pi)
            val tx = pi.x
            val ty = pi.y
            // The centre tile is reported without a range check, before the spiral starts.
            callback.onTile(tx, ty, zoom)

            quitLoop = false

            // walk in a spiral around the center until the range was left on all four sides
            do {
                // Cancelling leaves all zoom levels but still reaches onDone below.
                if (callback.isCancelled()) break@outer

                w.step()

                val px = tx + w.posX
                val py = ty + w.posY

                if (px >= wx1 && px <= wx2 && py >= wy1 && py <= wy2) {
                    callback.onTile(px, py, zoom)
                } else {
                    // Tiles past an edge are skipped but the walk continues until every side has
                    // been passed.
                    if (px < wx1) w.isHitLeft = true
                    if (px > wx2) w.isHitRight = true
                    if (py < wy1) w.isHitBottom = true
                    if (py > wy2) w.isHitTop = true
                    if (w.isHitLeft && w.isHitRight && w.isHitBottom && w.isHitTop) quitLoop = true
                }
            } while (!quitLoop)

            w.reset()

            // Break before incrementing so a maxZoom of Int.MAX_VALUE cannot overflow zoom.
            if (zoom == maxZoom) break
            zoom++
        }
        callback.onDone()
    }

    private fun iterateZxy(nw: AGeoPoint, se: AGeoPoint, minZoom: Int, maxZoom: Int, callback: Callback, tileSize: Int) {
        var zoom = minZoom
        outer@ while (zoom <= maxZoom) {
            // onDone is called on cancel as well as on completion.
            if (callback.isCancelled()) break

            val pi = LongPoint()
            projection.lonLatToTileIndex(nw.longitude, nw.latitude, zoom, tileSize, pi)
            val wx1 = pi.x
            val wy1 = pi.y

            projection.lonLatToTileIndex(se.longitude, se.latitude, zoom, tileSize, pi)
            val wx2 = pi.x
            val wy2 = pi.y

            callback.onRange(zoom, wx1, wx2, wy1, wy2)

            var x = wx1
            while (x <= wx2) {
                if (callback.isCancelled()) break@outer
                var y = wy1
                while (y <= wy2) {
                    if (callback.isCancelled()) break@outer
                    callback.onTile(x, y, zoom)
                    y++
                }
                x++
            }

            if (zoom == maxZoom) break
            zoom++
        }
        callback.onDone()
    }

    private fun iterateZyx(nw: AGeoPoint, se: AGeoPoint, minZoom: Int, maxZoom: Int, callback: Callback, tileSize: Int) {
        var zoom = minZoom
        outer@ while (zoom <= maxZoom) {
            if (callback.isCancelled()) break

            val pi = LongPoint()
            projection.lonLatToTileIndex(nw.longitude, nw.latitude, zoom, tileSize, pi)
            val wx1 = pi.x
            val wy1 = pi.y

            projection.lonLatToTileIndex(se.longitude, se.latitude, zoom, tileSize, pi)
            val wx2 = pi.x
            val wy2 = pi.y

            callback.onRange(zoom, wx1, wx2, wy1, wy2)

            var y = wy1
            while (y <= wy2) {
                if (callback.isCancelled()) break@outer
                var x = wx1
                while (x <= wx2) {
                    if (callback.isCancelled()) break@outer
                    callback.onTile(x, y, zoom)
                    x++
                }
                y++
            }

            if (zoom == maxZoom) break
            zoom++
        }
        callback.onDone()
    }

    /**
     * Returns the total count of tiles within the given bounding box, zoom level and tile size.
     */
    fun countTiles(bbox: BBox84, minZoom: Int, maxZoom: Int, tileSize: Int = 256): Long {
        val nw = AGeoPoint()
        bbox.getNorthWest(nw)

        val se = AGeoPoint()
        bbox.getSouthEast(se)

        // Corners are projected once; only the tile index conversion depends on zoom.
        val mNw = projection.lonLatToProjected(nw.longitude, nw.latitude, DoublePoint())
        val mSe = projection.lonLatToProjected(se.longitude, se.latitude, DoublePoint())

        val wTemp1 = LongPoint()
        val wTemp2 = LongPoint()

        var count: Long = 0
        for (zoom in minZoom..maxZoom) {
            projection.projectedToTileIndex(mNw.x, mNw.y, zoom, tileSize, wTemp1)
            projection.projectedToTileIndex(mSe.x, mSe.y, zoom, tileSize, wTemp2)

            // abs makes corner order irrelevant; e.g. x 3..5 and y 10..11 count 3 * 2 = 6 tiles.
            count += (abs(wTemp2.x - wTemp1.x) + 1) * (abs(wTemp2.y - wTemp1.y) + 1)
        }

        return count
    }

    fun setPrefetch(b: Boolean) {
        // prefetching is not supported, this call has no effect
    }

    /**
     * Main iterator.
     *
     * @param bbox The bounding box to calculate the tile index value ranges from.
     * @param minZoom The lowest zoom level.
     * @param maxZoom The highest zoom level.
     * @param callback Tile index callback.
     * @param tileSize The tile size.
     */
    fun iterate(bbox: BBox84, minZoom: Int, maxZoom: Int, callback: Callback, tileSize: Int = 256) {
        val nw = AGeoPoint()
        bbox.getNorthWest(nw)
        val se = AGeoPoint()
        bbox.getSouthEast(se)

        when (type) {
            TileOrder.RADIAL -> iterateRadial(bbox, nw, se, minZoom, maxZoom, callback, tileSize)
            TileOrder.ZXY -> iterateZxy(nw, se, minZoom, maxZoom, callback, tileSize)
            TileOrder.ZYX -> iterateZyx(nw, se, minZoom, maxZoom, callback, tileSize)
        }
    }
}
