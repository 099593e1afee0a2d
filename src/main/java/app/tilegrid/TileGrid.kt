package app.tilegrid

import app.map.tile.Projection
import app.route.GeoPoint
import app.route.LongPoint
import com.miberen.mapapp.model.BBox84

/**
 * The tiles along a polyline (a track's or route's points): for each zoom level the tiles the line
 * passes through, widened by a number of neighbour tiles on each side.
 */
class TileGrid(points: List<*>?, val tileSize: Int, val projection: Projection) {

    /** A tile of the grid. */
    class TileCoord(val tileX: Long, val tileY: Long, val zoom: Int)

    private val line: List<GeoPoint> = points?.filterIsInstance<GeoPoint>() ?: emptyList()

    /** The bounds of the line. */
    val bounds: BBox84 = (line.firstOrNull()?.let { p -> BBox84(p.latitude, p.longitude, p.latitude, p.longitude) } ?: BBox84())
        .also { bb -> line.forEach { bb.extendTo(it.latitude, it.longitude) } }

    /** The tiles of [zoom] along the line, each widened by [neighbors] tiles. */
    fun tileCoordsFor(zoom: Int, neighbors: Int): List<TileCoord> {
        val max = (1L shl zoom) - 1
        val keys = LinkedHashSet<Pair<Long, Long>>()
        var prev: LongPoint? = null
        for (p in line) {
            val t = projection.lonLatToTileIndex(p.longitude, p.latitude, zoom, tileSize, LongPoint())
            val from = prev ?: t
            // walk the tiles between consecutive points so that no tile on the way is skipped
            val steps = maxOf(Math.abs(t.x - from.x), Math.abs(t.y - from.y)).coerceAtLeast(1)
            for (s in 0..steps) {
                val x = from.x + (t.x - from.x) * s / steps
                val y = from.y + (t.y - from.y) * s / steps
                for (dx in -neighbors..neighbors) for (dy in -neighbors..neighbors) {
                    val nx = x + dx
                    val ny = y + dy
                    if (nx in 0..max && ny in 0..max) keys.add(nx to ny)
                }
            }
            prev = t
        }
        return keys.map { TileCoord(it.first, it.second, zoom) }
    }

    /** The number of tiles from [fromZoom] to [toZoom]. */
    fun countTiles(fromZoom: Int, toZoom: Int, neighbors: Int): Long =
        (fromZoom..toZoom).sumOf { tileCoordsFor(it, neighbors).size.toLong() }
}
