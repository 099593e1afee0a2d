/*
 * Treats longitude and latitude degrees as the projected coordinates, so the projected-to-lon/lat
 * conversions copy values straight across. Pixel space covers 360 by 180 degrees over a grid of
 * tileSize shl zoom pixels on each axis, with y flipped so that north is at the top.
 * Tile-to-coordinate calls scale the tile to pixels in a synchronized scratch point.
 */
package app.map.tile

import app.route.DoublePoint
import app.route.GeoBounds
import app.route.LongPoint
import com.miberen.mapapp.model.BBox84
import kotlin.math.cos

class Wgs84Projection : TileProjectionBase() {

    override val srid: Int = 4326

    override val bounds: GeoBounds = WGS84_BOUNDS

    private val scratch = DoublePoint(0.0, 0.0)

    companion object {
        private val WGS84_BOUNDS = GeoBounds(-180.0, -90.0, 180.0, 90.0, 4326).apply {
            bbox = BBox84(85.0, 180.0, -85.0, -180.0)
        }
    }

    override fun cloneProjection(): Projection {
        return Wgs84Projection()
    }

    override fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val sz = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = (x / sz - 0.5) * 360.0
        // The sign flip puts latitude 90 at pixel y 0. For example, y = sz / 2 gives latitude 0.
        reuse.y = -((y /  sz - 0.5) * 180.0)
        return reuse
    }

    override fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val sz = (tileSize.toLong() shl zoom).toDouble()
        // Same mapping as pixelToLonLat, written as an offset from the west and north edges.
        reuse.x = x * (360.0 / sz) - 180.0
        reuse.y = 90.0 - y / sz * 180.0
        return reuse
    }

    override fun metersPerPixel(x: Double, y: Double, zoom: Int, scale: Float, tileSize: Int): Double {
        val equator = 40075016.68557849
        val latRad = y * (Math.PI / 180.0)
        return cos(latRad) * equator / ((tileSize.toLong() shl zoom) * scale)
    }

    override fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, wrap: Boolean): DoublePoint {
        val sz = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = ((lon + 180) / 360) * sz
        // Latitude 90 gives y 0 and latitude -90 gives y sz.
        reuse.y = sz - ((lat + 90) / 180) * sz
        return reuse
    }

    override fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        reuse.x = lon
        reuse.y = lat
        return reuse
    }

    override fun projectedToTileIndex(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean): LongPoint {
        // Projected values are already degrees, so the lon/lat tile lookup applies directly.
        return lonLatToTileIndex(x, y, zoom, tileSize, reuse, wrap)
    }

    override fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean): LongPoint {
        // Indices are computed from 2^zoom tiles per axis, and tileSize and wrap are not used.
        // Example: at zoom 1, longitude 0 gives x 1 and latitude 45 gives 2 - 1.5 = 0.5, truncated
        // to y 0.
        val zoomFactor = 1L shl zoom
        reuse.x = (((lon + 180) / 360) * zoomFactor).toLong()
        reuse.y = (zoomFactor - ((lat + 90) / 180) * zoomFactor).toLong()
        return reuse
    }

    override fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, wrap: Boolean): DoublePoint {
        reuse.x = x
        reuse.y = y
        return reuse
    }

    override fun tileToProjected(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // Projected coordinates equal longitude and latitude, so the tile corner in degrees is the
        // answer.
        return tileToLonLat(x, y, zoom, tileSize, reuse)
    }

    override fun tileToLonLat(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        synchronized(scratch) {
            scaleTile(x, y, tileSize, scratch)
            pixelToLonLat(scratch.x, scratch.y, zoom, tileSize, reuse)
        }
        return reuse
    }
}
