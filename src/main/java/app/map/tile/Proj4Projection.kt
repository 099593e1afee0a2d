/*
 * Converts projected coordinates to longitude and latitude through a proj4j transform supplied by
 * a subclass, which also supplies the world bounds and sizes. When not wrapping, a point past the
 * bounds is moved one world back inside before the transform, and the result is then offset by 360
 * degrees in x or 180 degrees in y in the same direction.
 */
package app.map.tile

import app.route.DoublePoint
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.ProjCoordinate

abstract class Proj4Projection : TileProjectionBase() {

    protected abstract val transform: CoordinateTransform

    /**
     * Scratch coordinates are reused by every call: srcCoord holds the input and the transform
     * writes its output into dstCoord.
     */
    protected val srcCoord = ProjCoordinate()
    protected val dstCoord = ProjCoordinate()

    override fun projectedToLonLat(x: Double,
                                   y: Double,
                                   reuse: DoublePoint,
                                   wrap: Boolean): DoublePoint {

        var xCoord = x
        var yCoord = y
        var dirX = 0
        var dirY = 0

        if (!wrap) {
            if (xCoord < minX) dirX = -1
            else if (xCoord > maxX) dirX = 1

            if (yCoord < minY) dirY = -1
            else if (yCoord > maxY) dirY = 1

            // Move coordinates outside the bounds back by one world, the result is corrected below
            if (dirX != 0) xCoord -= dirX * worldWidth
            if (dirY != 0) yCoord -= dirY * worldHeight
        }

        srcCoord.x = xCoord
        srcCoord.y = yCoord
        transform.transform(srcCoord, dstCoord)

        // The shift covers one world only. For example, x = maxX + 10 gives dirX = 1, transforms
        // maxX + 10 - worldWidth, then adds 360 degrees to the longitude.
        if (dirX != 0) dstCoord.x += dirX * 360.0
        if (dirY != 0) dstCoord.y += dirY * 180.0

        reuse.x = dstCoord.x
        reuse.y = dstCoord.y

        return reuse
    }

    abstract val minX: Double
    abstract val maxX: Double
    abstract val minY: Double
    abstract val maxY: Double

    abstract val worldHeight: Double
    abstract val worldWidth: Double
}
