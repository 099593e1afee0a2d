package app.map.tile

import app.route.DoublePoint
import app.route.LongPoint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

abstract class TileProjectionBase protected constructor() : Projection {

    /**
     * Assumes zoom levels start at 0 = 1 tile
     * 1 = 2x2 tiles etc.
     */
    override fun toTileIndex(
        x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean
    ): LongPoint {

        // Without wrapping, negative indices are pushed down instead of truncated toward zero;
        // -0.5 gives -1 rather than 0.
        val txD = x / tileSize
        if (wrap) {
            // Last valid tile index at this zoom; zoom 3 gives 7. Indices are clamped to 0..7.
            val maxT = (2.0.pow(zoom.toDouble()) - 1)
            reuse.x = min(max(txD, 0.0), maxT).toLong()
        } else {
            reuse.x = if (txD < 0.0) (txD - 1).toLong() else txD.toLong()
        }

        val tyD = y / tileSize
        if (wrap) {
            val maxT = (2.0.pow(zoom.toDouble()) - 1)
            reuse.y = min(max(tyD, 0.0), maxT).toLong()
        } else {
            reuse.y = if (tyD < 0.0) (tyD - 1).toLong() else tyD.toLong()
        }

        return reuse
    }

    /**
     * Scale a tile coordinate by the tile size to get the pixel coordinate.
     *
     * @param x X tile coordinate.
     * @param y Y tile coordinate.
     * @param tileSize Size of the square tile in Pixels.
     * @param reuse [DoublePoint] to reuse.
     *
     * @return Width and height scaled tile index reusing the tile point instance passed.
     */
    fun scaleTile(x: Long, y: Long, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val sz = tileSize.toLong()
        // Pixel origin of the tile; tile 3 with size 256 gives 768.
        reuse.x = (x * sz).toDouble()
        reuse.y = (y * sz).toDouble()
        return reuse
    }
}
