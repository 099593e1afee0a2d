package app.map.tile

import app.route.DoublePoint
import app.route.GeoBounds
import app.route.LongPoint

/**
 * A tile projection: converts between WGS84 lon/lat, projected coordinates of the [srid],
 * pixel coordinates at a zoom level (zoom 0 = 1 tile) and tile indices.
 */
interface Projection {

    /** The EPSG code of the projected coordinates. */
    val srid: Int

    /** The extent of the tile grid in projected coordinates. */
    val bounds: GeoBounds

    /** Pixel coordinates to the index of the tile containing them. */
    fun toTileIndex(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean = false): LongPoint

    /** Top left corner of the tile with the given index in lon (x) / lat (y). */
    fun tileToLonLat(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /** Top left corner of the tile with the given index in projected coordinates. */
    fun tileToProjected(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /** Ground resolution at the given location (x, y in lon/lat) in meters per pixel. */
    fun metersPerPixel(x: Double, y: Double, zoom: Int, scale: Float, tileSize: Int): Double

    fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint

    fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, wrap: Boolean = false): DoublePoint

    fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean = false): LongPoint

    fun projectedToTileIndex(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean = false): LongPoint

    fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, wrap: Boolean = false): DoublePoint

    /** A new instance of the same projection (implementations keep scratch state and are not thread safe). */
    fun cloneProjection(): Projection
}
