/*
 * Fills a reusable GeoBounds with one tile's extent, in either projected units or lon/lat. It asks
 * the Projection for the tile's own corner (x, y) and for the next tile's corner (x + 1, y + 1).
 */
package app.map.tile

import app.route.DoublePoint
import app.route.GeoBounds

class TileBBoxHelper {
    /**
     * These corner buffers are reused, so one helper instance must not serve overlapping calls.
     */
    private val topLeft = DoublePoint()
    private val bottomRight = DoublePoint()

    fun fillProjectedBBox(
        x: Long,
        y: Long,
        zoom: Int,
        proj: Projection,
        projBBoxReuse: GeoBounds,
        tileSize: Int
    ): GeoBounds {
        proj.tileToProjected(x, y, zoom, tileSize, topLeft)
        proj.tileToProjected(x + 1, y + 1, zoom, tileSize, bottomRight)

        // Tile y grows downward, so the top-left corner supplies maxY and the bottom-right corner
        // supplies minY.
        projBBoxReuse.minX = topLeft.x
        projBBoxReuse.maxY = topLeft.y
        projBBoxReuse.maxX = bottomRight.x
        projBBoxReuse.minY = bottomRight.y

        return projBBoxReuse
    }

    fun fillGeoBBox(
        x: Long,
        y: Long,
        zoom: Int,
        proj: Projection,
        projBBoxReuse: GeoBounds,
        tileSize: Int
    ): GeoBounds {
        proj.tileToLonLat(x, y, zoom, tileSize, topLeft)
        proj.tileToLonLat(x + 1, y + 1, zoom, tileSize, bottomRight)

        projBBoxReuse.minX = topLeft.x
        projBBoxReuse.maxY = topLeft.y
        projBBoxReuse.maxX = bottomRight.x
        projBBoxReuse.minY = bottomRight.y

        return projBBoxReuse
    }
}
