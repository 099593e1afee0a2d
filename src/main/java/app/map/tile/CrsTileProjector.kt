/*
 * Maps between WGS84 lon/lat, a target EPSG projection and a square pixel/tile grid laid over the
 * given projected bounds. The init builds forward (WGS84 to target) and inverse transforms from
 * proj4 strings and orders the extents with min/max. When the bounds carry no lon/lat box, the
 * init derives one by inverse-transforming two corners. Conversions chain through projected
 * coordinates: lon/lat is forward-transformed and then scaled to pixels, and pixels are scaled to
 * projected values and then inverse-transformed. Intermediate values pass through the inherited
 * srcCoord/dstCoord and the private scratchPoint, so calls on one instance must not overlap.
 */
package app.map.tile

import app.route.DoublePoint
import app.route.GeoBounds
import app.route.LongPoint
import com.miberen.mapapp.EpsgProjections
import com.miberen.mapapp.model.BBox84
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import kotlin.math.max
import kotlin.math.min

/**
 * A [Projection] implementation reprojecting the extents of the tiles and coordinates for a different CRS.
 *
 * @param srid The EPSG crs-code this tile projection supports.
 * @param targetProjBounds The [GeoBounds] tile groups bounds, defining extents for the projection.
 *
 */
class CrsTileProjector(override val srid: Int, targetProjBounds: GeoBounds) : Proj4Projection() {

    override val bounds: GeoBounds = targetProjBounds

    /**
     * Holds intermediate pixel coordinates during the tile and tile-index conversions; its
     * contents are only meaningful within a single call.
     */
    private val scratchPoint = DoublePoint()

    private val targetCrs: CoordinateReferenceSystem

    override val minX: Double
    override val maxX: Double
    override val worldWidth: Double
    override val minY: Double
    override val maxY: Double
    override val worldHeight: Double

    private val centerX: Double
    private val centerY: Double

    /**
     * The [CoordinateTransform] instance used in [pixelToLonLat]
     */
    override val transform: CoordinateTransform
        get() = inverseTransform

    /**
     * The [CoordinateTransform] instance used for projecting coordinates into the destination CRS.
     */
    protected val forwardTransform: CoordinateTransform

    /**
     * Transformation from the target projection back to WGS84, returned by [transform].
     */
    private val inverseTransform: CoordinateTransform

    init {
        val epsgProjections = EpsgProjections.getInstance()
        val crsFactory = CRSFactory()
        val wgs84Crs = crsFactory.createFromParameters("4326", epsgProjections.getProj4String(4326))
        val targetCrsStr = epsgProjections.getProj4String(srid)
        targetCrs = crsFactory.createFromParameters(epsgProjections.getEpsgCodeString(srid), targetCrsStr)

        val coordinateTransformFactory = CoordinateTransformFactory()
        forwardTransform = coordinateTransformFactory.createTransform(wgs84Crs, targetCrs)
        inverseTransform = coordinateTransformFactory.createTransform(targetCrs, wgs84Crs)

        // min/max lets bounds with swapped corners still give minX <= maxX and minY <= maxY.
        minX = min(bounds.minX, bounds.maxX)
        maxX = max(bounds.minX, bounds.maxX)
        worldWidth = bounds.width

        minY = min(bounds.maxY, bounds.minY)
        maxY = max(bounds.maxY, bounds.minY)
        worldHeight = bounds.height

        centerX = minX + worldWidth / 2.0
        centerY = minY + worldHeight / 2.0

        // This block must stay after inverseTransform is assigned, because the transform getter
        // returns that field. It converts the projected top-left (minX, maxY) and bottom-right
        // (maxX, minY) corners to lon/lat and stores them in BBox84's top, right, bottom, left
        // order.
        if (bounds.bbox == null) {
            srcCoord.x = bounds.minX
            srcCoord.y = bounds.maxY
            transform.transform(srcCoord, dstCoord)
            val left = dstCoord.x
            val top = dstCoord.y

            srcCoord.x = bounds.maxX
            srcCoord.y = bounds.minY
            transform.transform(srcCoord, dstCoord)
            val right = dstCoord.x
            val bottom = dstCoord.y

            bounds.bbox = BBox84(top, right, bottom, left)
        }
    }

    /**
     * For zoom 0 to 62 this is 2^zoom, the number of tiles along each axis.
     */
    private fun zoomFactor(zoom: Int): Long = 1L shl zoom

    override fun lonLatToProjected(x: Double, y: Double, reuse: DoublePoint): DoublePoint {
        srcCoord.x = x
        srcCoord.y = y
        forwardTransform.transform(srcCoord, dstCoord)

        reuse.x = dstCoord.x
        reuse.y = dstCoord.y

        return reuse
    }

    override fun pixelToProjected(
        x: Double,
        y: Double,
        zoom: Int,
        tileSize: Int,
        reuse: DoublePoint,
    ): DoublePoint {
        // The whole extent spans tileSize * 2^zoom pixels on both axes, so pixels are square only
        // when worldWidth equals worldHeight. Example: tileSize 256 and zoom 2 give 1024 pixels;
        // with worldWidth 1,000,000 each pixel is 976.5625 units, and x = 512 lands at minX +
        // 500,000.
        val zoomWidth = tileSize.toLong() * zoomFactor(zoom)
        val xScale = worldWidth / zoomWidth

        reuse.x = minX + x * xScale
        // Pixel y grows downward from maxY, so y = 0 is the top edge and y = zoomWidth is minY.
        reuse.y = maxY - y / zoomWidth * worldHeight

        return reuse
    }

    fun projectedToPixel(
        x: Double,
        y: Double,
        zoom: Int,
        tileSize: Int,
        reuse: DoublePoint,
        wrap: Boolean,
    ): DoublePoint {
        val zoomFactor = zoomFactor(zoom)
        val zoomWidth = tileSize.toLong() * zoomFactor

        val xScale = worldWidth / zoomWidth.toDouble()
        val yScale = worldHeight / zoomWidth.toDouble()

        // Inverse of pixelToProjected: x = minX maps to pixel 0, y = maxY maps to 0, and y = minY
        // maps to zoomWidth.
        reuse.x = (x - minX) / xScale
        reuse.y = -((y - maxY) / yScale)

        return reuse
    }

    override fun tileToProjected(
        x: Long,
        y: Long,
        zoom: Int,
        tileSize: Int,
        reuse: DoublePoint,
    ): DoublePoint {
        // Whatever scaleTile writes into scratchPoint is passed on as the pixel coordinates of the
        // tile corner.
        scaleTile(x, y, tileSize, scratchPoint)
        return pixelToProjected(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
    }

    override fun tileToLonLat(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        scaleTile(x, y, tileSize, scratchPoint)
        return pixelToLonLat(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
    }

    override fun lonLatToPixel(
        x: Double,
        y: Double,
        zoom: Int,
        tileSize: Int,
        reuse: DoublePoint,
        wrap: Boolean,
    ): DoublePoint {
        srcCoord.x = x
        srcCoord.y = y
        forwardTransform.transform(srcCoord, dstCoord)

        return projectedToPixel(dstCoord.x, dstCoord.y, zoom, tileSize, reuse, wrap)
    }

    /**
     * The clone receives this instance's GeoBounds object, so both share its bbox.
     */
    override fun cloneProjection(): CrsTileProjector = CrsTileProjector(srid, bounds)

    override fun equals(o: Any?): Boolean {
        if (null == o || o !is CrsTileProjector) return false
        return this.srid == o.srid && this.bounds == o.bounds
    }

    override fun toString(): String {
        return srid.toString()
    }

    override fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // reuse first holds the projected point and is then overwritten with the
        // inverse-transformed lon/lat.
        pixelToProjected(x, y, zoom, tileSize, reuse)
        srcCoord.x = reuse.x
        srcCoord.y = reuse.y
        transform.transform(srcCoord, dstCoord)

        reuse.x = dstCoord.x
        reuse.y = dstCoord.y

        return reuse
    }

    override fun lonLatToTileIndex(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean): LongPoint {
        lonLatToPixel(x, y, zoom, tileSize, scratchPoint, wrap)
        return toTileIndex(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, wrap)
    }

    override fun projectedToTileIndex(
        x: Double,
        y: Double,
        zoom: Int,
        tileSize: Int,
        reuse: LongPoint,
        wrap: Boolean,
    ): LongPoint {
        projectedToPixel(x, y, zoom, tileSize, scratchPoint, wrap)
        toTileIndex(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, wrap)
        return reuse
    }

    /**
     * x and y are ignored. The result is worldHeight divided by the pixel height at this zoom and
     * scale, in the target CRS's units. Example: worldHeight 1,024,000, tileSize 256, zoom 2 and
     * scale 1 give 1,024,000 / 1024 = 1000.
     */
    override fun metersPerPixel(x: Double, y: Double, zoom: Int, scale: Float, tileSize: Int): Double {
        val zoomFactor: Long = 1L shl zoom
        return this@CrsTileProjector.worldHeight / ((tileSize.toLong() * zoomFactor) * scale)
    }
}
