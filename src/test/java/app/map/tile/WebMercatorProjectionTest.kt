/*
 * Converts a Mexico City position to its tile at zoom 10 with 256-pixel tiles, then back to that
 * tile's corner. At zoom 10 there are 1024 columns, so x is linear in longitude: -180 +
 * 230·360/1024 = -99.140625.
 */
package app.map.tile

import app.route.DoublePoint
import app.route.LongPoint
import org.junit.Assert.assertEquals
import org.junit.Test

/** Tile numbering of the web mercator projection the map's tile layers use. */
class WebMercatorProjectionTest {

    @Test
    fun mexicoCityTileAndItsCorner() {
        val projection = WebMercatorProjection()
        val tile = projection.lonLatToTileIndex(-99.1332, 19.4326, 10, 256, LongPoint(), false)
        assertEquals(LongPoint(230, 455), tile)
        val corner = projection.tileToLonLat(230, 455, 10, 256, DoublePoint())
        assertEquals(-180.0 + 230 * 360.0 / 1024, corner.x, 1e-9)
        assertEquals(19.6, corner.y, 0.2)
    }
}
