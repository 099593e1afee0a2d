/*
 * Converts between WGS84 degrees and pixel or tile positions on a square Web Mercator world whose
 * side is tileSize × 2^zoom pixels. Forward and inverse formulas share mapSize, the tile methods
 * are the pixel methods scaled by tileSize, and the Longitude/Lon-named tile pairs are aliases of
 * each other.
 */
package com.miberen.mapapp

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin

/**
 * Conversions between WGS84 coordinates and Web Mercator (EPSG:3857) pixels and tiles.
 */
class TileCoordinateConverter {

    /**
     * The shift is done in Long, so the size can exceed Int. For example, tileSize 256 at zoom 10
     * gives 262144 pixels.
     */
    private fun mapSize(zoom: Int, tileSize: Int) = (tileSize.toLong() shl zoom).toDouble()

    fun longitudeToPixelX(lon: Double, zoom: Int, tileSize: Int): Double {
        // Example at zoom 0 with tileSize 256: longitude 0 gives 180/360 × 256 = 128, the middle
        // of the map.
        return (lon + 180.0) / 360.0 * mapSize(zoom, tileSize)
    }

    fun latitudeToPixelY(lat: Double, zoom: Int, tileSize: Int): Double {
        val s = sin(lat * PI / 180.0)
        // Latitude 0 gives s = 0 and ln 1 = 0, so y is half the map. At ±90 the logarithm
        // diverges, so latitudes must stay within the Mercator range.
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * mapSize(zoom, tileSize)
    }

    fun pixelXToLongitude(x: Double, zoom: Int, tileSize: Int): Double {
        return 360.0 * (x / mapSize(zoom, tileSize) - 0.5)
    }

    fun pixelYToLatitude(y: Double, zoom: Int, tileSize: Int): Double {
        return 90.0 - 360.0 * atan(exp(-(0.5 - y / mapSize(zoom, tileSize)) * 2 * PI)) / PI
    }

    fun tileXToLon(tileX: Long, zoom: Int, tileSize: Int): Double =
        pixelXToLongitude(tileX.toDouble() * tileSize, zoom, tileSize)

    fun tileYToLat(tileY: Long, zoom: Int, tileSize: Int): Double =
        pixelYToLatitude(tileY.toDouble() * tileSize, zoom, tileSize)

    fun tileXToLongitude(tileX: Long, zoom: Int, tileSize: Int) = tileXToLon(tileX, zoom, tileSize)

    fun tileYToLatitude(tileY: Long, zoom: Int, tileSize: Int) = tileYToLat(tileY, zoom, tileSize)

    fun lonToTileX(lon: Double, zoom: Int, tileSize: Int): Long =
        floor(longitudeToPixelX(lon, zoom, tileSize) / tileSize).toLong()

    fun latToTileY(lat: Double, zoom: Int, tileSize: Int): Long =
        floor(latitudeToPixelY(lat, zoom, tileSize) / tileSize).toLong()

    /**
     * Ground resolution in meters per pixel at the given latitude.
     */
    fun metersPerPixel(lat: Double, zoom: Int, tileSize: Int, scale: Float = 1f): Double {
        // Example at zoom 0 with tileSize 256 at the equator: the constant / 256 ≈ 156543 m per
        // pixel. Each zoom level halves it, cos halves it again at latitude 60°, and a scale above
        // 1 divides it further.
        return cos(lat * PI / 180.0) * 40075016.68557849 / (mapSize(zoom, tileSize) * scale)
    }
}
