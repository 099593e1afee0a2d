/*
 * Converts between longitude/latitude degrees, Web Mercator meters, pixel coordinates and tile
 * indices. The pixel space at a zoom level is a square of tileSize shl zoom pixels, with y growing
 * southward. Tile inputs are scaled to pixels in a shared scratch point under synchronized, then
 * passed through the pixel conversions. Every method writes into and returns the caller's reuse
 * object.
 */
package app.map.tile

import app.route.DoublePoint
import app.route.GeoBounds
import app.route.LongPoint
import com.miberen.mapapp.model.BBox84
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * Helper functions to translate Coordinates for the "Spherical Mercator" or
 * "Web Mercator". srid is 3857.
 */
class WebMercatorProjection : TileProjectionBase() {

    override val srid: Int = SRID

    override fun tileToLonLat(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // The scratch point is shared by the tile methods, so the lock keeps one call's
        // intermediate pixel value from being overwritten by another call before it is read.
        synchronized(scratch) {
            scaleTile(x, y, tileSize, scratch)
            pixelToLonLat(scratch.x, scratch.y, zoom, tileSize, reuse)
        }
        return reuse
    }

    override val bounds: GeoBounds = WORLD_BOUNDS

    /**
     * Get the meters per pixel to scale distances.
     *
     * @param x X coordinate, not used.
     * @param y Latitude in degrees.
     * @param zoom Zoom level.
     * @param scale Display scale when zoom levels only are not enough.
     * @param tileSize Size of the square tile in Pixels.
     */
    override fun metersPerPixel(x: Double, y: Double, zoom: Int, scale: Float,
                                tileSize: Int): Double {
        val equator = 40075016.68557849
        val latRad = y * DEG_TO_RAD
        // Example: at latitude 0, zoom 0, tileSize 256 and scale 1, this gives 40075016.68557849 /
        // 256 ≈ 156543.03 meters per pixel. The value shrinks with cos(latitude), and each zoom
        // level halves it.
        return cos(latRad) * equator / ((tileSize.toLong() shl zoom) * scale)
    }

    override fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        reuse.x = pixelXToLon(x, zoom, tileSize)
        reuse.y = pixelYToLat(y, zoom, tileSize)
        return reuse
    }

    override fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // The world size in pixels is shifted as a Long, so a large tileSize at a high zoom does
        // not overflow Int.
        val sz = tileSize.toLong() shl zoom

        reuse.x = minX + x * (worldWidth / sz)
        // Pixel y 0 maps to the top edge maxY, and pixel y sz maps to maxY - worldHeight.
        reuse.y = maxY - y / sz * worldHeight
        return reuse
    }

    override fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        reuse.x = lon * metersPerDegree
        // Example: latitude 0 gives ln(tan(45°)) = 0, so y = 0. Longitude 180 gives 180 ×
        // metersPerDegree = 20037508.34.
        reuse.y = ln(tan((lat + 90.0) * HALF_DEG_TO_RAD)) / DEG_TO_RAD * metersPerDegree
        return reuse
    }

    override fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, wrap: Boolean): DoublePoint {
        reuse.x = lonToPixelX(lon, zoom, tileSize)
        // The wrap flag has no effect here.
        reuse.y = latToMercatorY(lat, zoom, tileSize)
        return reuse
    }

    override fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean): LongPoint {
        val pixelXCoord = lonToPixelX(lon, zoom, tileSize)
        val pixelYCoord = latToMercatorY(lat, zoom, tileSize)

        reuse.x = pixelXToTileIndex(pixelXCoord, zoom, tileSize, wrap)
        reuse.y = mercatorYToTileIndex(pixelYCoord, zoom, tileSize, wrap)

        return reuse
    }

    override fun tileToProjected(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        synchronized(scratch) {
            scaleTile(x, y, tileSize, scratch)
            pixelToProjected(scratch.x, scratch.y, zoom, tileSize, reuse)
        }
        return reuse
    }

    /**
     * Longitude in degrees to pixel X at the given zoom level and tile size.
     *
     * @return Pixel image space X.
     */
    fun lonToPixelX(lon: Double, zoom: Int, tileSize: Int): Double {
        // Longitude -180 maps to pixel 0 and longitude 180 maps to the full world width. For
        // example, longitude 0 at zoom 0 with tileSize 256 gives 128.
        return (lon + 180) / 360 * (tileSize.toLong() shl zoom)
    }

    fun projectedToPixel(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, wrap: Boolean): DoublePoint {
        val sz = tileSize.toLong() shl zoom
        val res = worldHeight / sz
        reuse.x = (x - minX) / (worldWidth / sz)
        // Negated so that y below maxY gives a positive, southward pixel y, matching
        // pixelToProjected.
        reuse.y = -((y - maxY) / res)
        return reuse
    }

    override fun projectedToTileIndex(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean): LongPoint {
        synchronized(scratch) {
            projectedToPixel(x, y, zoom, tileSize, scratch, wrap)
            toTileIndex(scratch.x, scratch.y, zoom, tileSize, reuse, wrap)
        }
        return reuse
    }

    override fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, wrap: Boolean): DoublePoint {
        val lon = x / metersPerDegree
        // Inverts lonLatToProjected. Clamping to ±180 and ±90 happens only when wrap is set.
        val lat = atan(E.pow(y / metersPerDegree * DEG_TO_RAD)) / HALF_DEG_TO_RAD - 90.0

        if (wrap) {
            reuse.x = max(-180.0, min(lon, 180.0))
            reuse.y = max(-90.0, min(lat, 90.0))
        } else {
            reuse.x = lon
            reuse.y = lat
        }

        return reuse
    }

    override fun cloneProjection(): Projection {
        return create()
    }

    /**
     * Latitude in degrees to Mercator pixel Y at the given zoom level and tile size.
     *
     * @return Pixel image space Y.
     */
    private fun latToMercatorY(lat: Double, zoom: Int, tileSize: Int): Double {
        val sinus = sin(lat * DEG_TO_RAD)
        // Latitude 0 gives sinus 0 and a log of 0, so y is half the world size, the vertical
        // center.
        return (0.5 - ln((1 + sinus) / (1 - sinus)) / (4 * Math.PI)) * (tileSize.toLong() shl zoom)
    }

    private fun pixelXToLon(x: Double, zoom: Int, tileSize: Int): Double {
        return 360 * (x / (tileSize.toLong() shl zoom) - 0.5)
    }

    private fun pixelYToLat(y: Double, zoom: Int, tileSize: Int): Double {
        // Inverse of latToMercatorY. Pixel y at half the world size gives latitude 0, and y 0
        // gives about 85.05 degrees.
        return 90 - 360 * atan(exp(-(0.5 - y / (tileSize.toLong() shl zoom)) * 2 * PI)) / PI
    }

    /**
     * Tile index, clamped to the valid range when wrapping, else not normalized.
     */
    private fun pixelXToTileIndex(value: Double, zoom: Int, tileSize: Int, wrap: Boolean): Long {
        val tIdx = value / tileSize
        return if (wrap) {
            // When wrapping, the index is clamped to 0 through 2^zoom - 1. Otherwise a negative
            // value is moved down before truncation, so -0.5 becomes -1.
            min(max(tIdx, 0.0), 2.0.pow(zoom.toDouble()) - 1).toLong()
        } else {
            if (tIdx < 0.0) (tIdx - 1).toLong() else tIdx.toLong()
        }
    }

    /**
     * Tile index, clamped to the valid range when wrapping, else not normalized.
     */
    private fun mercatorYToTileIndex(value: Double, zoom: Int, tileSize: Int, wrap: Boolean): Long {
        val tIdx = value / tileSize
        return if (wrap) {
            min(max(tIdx, 0.0), 2.0.pow(zoom.toDouble()) - 1).toLong()
        } else {
            if (tIdx < 0.0) (tIdx - 1).toLong() else tIdx.toLong()
        }
    }

    companion object {
        private val WORLD_HALF_WIDTH = 20037508.34

        /**
         * The bounds form a square using the same half width in meters for both axes.
         */
        private val WORLD_BOUNDS = GeoBounds(-WORLD_HALF_WIDTH,
            -WORLD_HALF_WIDTH, WORLD_HALF_WIDTH, WORLD_HALF_WIDTH, SRID).apply {
            bbox = BBox84(85.0, 180.0, -85.0, -180.0)
        }

        private const val SRID = 3857

        private val E = Math.E
        private val DEG_TO_RAD = Math.PI / 180.0
        private val HALF_DEG_TO_RAD = 0.008726646259971648
    }

    /**
     * Each instance owns its scratch point, so create() and cloneProjection() give a copy with its
     * own lock.
     */
    private val scratch = DoublePoint(0.0, 0.0)

    private val minX = WORLD_BOUNDS.minX
    private val worldWidth = WORLD_BOUNDS.width
    private val maxY = WORLD_BOUNDS.maxY
    private val worldHeight = WORLD_BOUNDS.height

    private val halfWorldMeters = WORLD_HALF_WIDTH
    /**
     * About 111319.49 meters per degree of longitude, which scales degrees into meters in both
     * directions.
     */
    private val metersPerDegree = WORLD_HALF_WIDTH / 180.0

    fun create() = WebMercatorProjection()

    override fun toString(): String {
        // Returns only the numeric id, "3857".
        return srid.toString()
    }
}
