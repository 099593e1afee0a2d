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
 * @param crsCode The EPSG crs-code this tile projection supports.
 * @param targetProjBounds The [GeoBounds] tile groups bounds, defining extents for the projection.
 *
 */
class CrsTileProjector(override val crsCode: Int, targetProjBounds: GeoBounds) : Proj4Projection() {

    override val bounds: GeoBounds = targetProjBounds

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
     * The [CoordinateTransform] instance used in [tileToGeo]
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
        val targetCrsStr = epsgProjections.getProj4String(crsCode)
        targetCrs = crsFactory.createFromParameters(epsgProjections.getEpsgCodeString(crsCode), targetCrsStr)

        val coordinateTransformFactory = CoordinateTransformFactory()
        forwardTransform = coordinateTransformFactory.createTransform(wgs84Crs, targetCrs)
        inverseTransform = coordinateTransformFactory.createTransform(targetCrs, wgs84Crs)

        minX = min(bounds.minX, bounds.maxX)
        maxX = max(bounds.minX, bounds.maxX)
        worldWidth = bounds.width

        minY = min(bounds.maxY, bounds.minY)
        maxY = max(bounds.maxY, bounds.minY)
        worldHeight = bounds.height

        centerX = minX + worldWidth / 2.0
        centerY = minY + worldHeight / 2.0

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

    private fun zoomFactor(zoom: Int): Long = 1L shl zoom

    override fun geoToProjected(x: Double, y: Double, reuse: DoublePoint): DoublePoint {
        srcCoord.x = x
        srcCoord.y = y
        forwardTransform.transform(srcCoord, dstCoord)

        reuse.x = dstCoord.x
        reuse.y = dstCoord.y

        return reuse
    }

    override fun tileToProjected(
        x: Double,
        y: Double,
        zoom: Int,
        tileSize: Int,
        reuse: DoublePoint,
    ): DoublePoint {
        val zoomWidth = tileSize.toLong() * zoomFactor(zoom)
        val xScale = worldWidth / zoomWidth

        reuse.x = minX + x * xScale
        reuse.y = maxY - y / zoomWidth * worldHeight

        return reuse
    }

    override fun projectedToTile(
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

        reuse.x = (x - minX) / xScale
        reuse.y = -((y - maxY) / yScale)

        return reuse
    }

    override fun tileIndexToProjected(
        x: Long,
        y: Long,
        zoom: Int,
        tileSize: Int,
        reuse: DoublePoint,
    ): DoublePoint {
        scaleTile(x, y, tileSize, scratchPoint)
        return tileToProjected(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
    }

    override fun tileIndexToGeo(x: Long, y: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        scaleTile(x, y, tileSize, scratchPoint)
        return tileToGeo(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
    }

    override fun geoToTile(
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

        return projectedToTile(dstCoord.x, dstCoord.y, zoom, tileSize, reuse, wrap)
    }

    override fun clone(): CrsTileProjector = CrsTileProjector(crsCode, bounds)

    override fun equals(o: Any?): Boolean {
        if (null == o || o !is CrsTileProjector) return false
        return this.crsCode == o.crsCode && this.bounds == o.bounds
    }

    override fun toString(): String {
        return crsCode.toString()
    }

    override fun tileToGeo(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        tileToProjected(x, y, zoom, tileSize, reuse)
        srcCoord.x = reuse.x
        srcCoord.y = reuse.y
        transform.transform(srcCoord, dstCoord)

        reuse.x = dstCoord.x
        reuse.y = dstCoord.y

        return reuse
    }

    override fun tileToRect(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, wrap: Boolean): LongPoint {
        projectedToTile(x, y, zoom, tileSize, scratchPoint)
        return toTileIndex(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, wrap)
    }

    override fun projectedToTileRect(
        x: Double,
        y: Double,
        zoom: Int,
        tileSize: Int,
        reuse: LongPoint,
        wrap: Boolean,
    ): LongPoint {
        projectedToTile(x, y, zoom, tileSize, scratchPoint, wrap)
        toTileIndex(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, wrap)
        return reuse
    }

    override fun scaleAt(x: Double, y: Double, zoom: Int, scale: Float, tileSize: Int): Double {
        val zoomFactor: Long = 1L shl zoom
        return this@CrsTileProjector.worldHeight / ((tileSize.toLong() * zoomFactor) * scale)
    }
}
