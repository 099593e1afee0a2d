/*
 * Renders map layers into a fixed-size bitmap without tiles or a screen, implementing TiledMapView
 * with a Web Mercator projection around a stored center and zoom level. zoomToBBox must run before
 * drawing: it sets the center, picks the highest zoom at which the view spans the box and records
 * the visible box. computePixel and screenToGeo then convert between geographic points and view
 * pixels relative to that center, and drawTo paints mapOverlays then viewOverlays in list order.
 * Most other interface methods return fixed values or do nothing.
 */
package app.tiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.map.tile.Projection
import app.map.tile.WebMercatorProjection
import app.route.DoublePoint
import app.route.FloatPoint
import app.route.GeoPoint
import app.util.AppLog
import app.util.GeoDistance
import app.util.PathGeometry
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

class TileMapView(private val width: Int, private val height: Int) : TiledMapView {
    private var drawn = false
    /**
     * pendingRequests is private and never assigned, so getPendingRequestsCount reports 0;
     * metersPerPixel is a fixed 0.0, which getMetersPerPixel returns.
     */
    private var pendingRequests = 0
    private val metersPerPixel: Double = 0.0
    /**
     * Pixel side of one tile in the projection; 256 until setTiledMapLayer replaces it with the
     * layer's tileSizeOverride.
     */
    private var tileSize = 256

    private val floatWidth = width.toFloat()
    private val floatHeight = height.toFloat()
    private val halfWidth = width / 2
    private val halfHeight = height / 2

    private val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())

    private val projection: Projection = WebMercatorProjection()

    private val mapOverlays: MutableList<MapLayer> = mutableListOf()
    private val viewOverlays: MutableList<MapLayer> = mutableListOf()

    /**
     * Shared state for every projection: center moves through zoomToBBox, setMapCenter or panBy,
     * while viewBox changes only in zoomToBBox.
     */
    private val center = AGeoPoint()
    private val viewBox = BBox84()

    private val topLeft = AGeoPoint()
    private val topRight = AGeoPoint()
    private val bottomLeft = AGeoPoint()
    private val bottomRight = AGeoPoint()
    private val scratchPoint = DoublePoint()
    private val clipPointA = FloatPoint()
    private val clipPointB = FloatPoint()

    private val geoDistance = GeoDistance()

    private val lineClipper = PathGeometry()

    private var zoomLevel: Int = 0

    override fun getPendingRequestsCount(): Int = pendingRequests

    override fun getUniqueTileZoomLevel(): Int = -1

    override fun getBaseScale(): Float = 1f

    override fun getOverZoomFactor(): Float = 1f


    override fun getMapRotation(): Float = 0f

    override fun getHeading(): Float = 0f
    /**
     * Private and never assigned, so isReady and isBusy always return false.
     */
    private var ready = false
    private var busy = false

    override fun getZoomLevelAdjustedToESPGS3857(): Int = zoomLevel

    override fun getMetersPerPixel(): Double = metersPerPixel

    override fun getMapOverlays(): MutableList<MapLayer> = mapOverlays

    override fun getViewOverlays(): MutableList<MapLayer> = viewOverlays

    override fun getZoomLevel(): Int = zoomLevel

    /**
     *
     * @param ctx A context to load needed resources from.
     * @param cacheRoot The directory to use as cache for the map.
     * @param tiledMapLayer The main TiledMapLayer for this MapView
     * @param centerLat the starting center point latitude.
     * @param centerLon the starting center point longitude
     * @param zoomLevel the eventual zoomlevel to use
     */
    override fun init(
        ctx: Context,
        cacheRoot: File,
        tiledMapLayer: TiledMapLayer?,
        callback: TileMapViewCallback,
        centerLat: Double,
        centerLon: Double,
        zoomLevel: Int
    ) {
        // Only the running flag is set; the arguments, including center and zoom, are not applied,
        // so these must come from zoomToBBox or setMapCenter.
        drawn = true
    }

    override fun getTiledOverlay(): TiledMapLayer? = null

    override fun isReady(): Boolean = ready

    override fun isRunning(): Boolean = drawn

    override fun isBusy(): Boolean = busy


    private val lineStart = FloatPoint()
    private val lineEnd = FloatPoint()

    private var currentLayer: TiledMapLayer? = null

    override fun getTiledMapLayer(): TiledMapLayer? = currentLayer

    /**
     * Projects the given lat/lon to view pixel coordinates, written to [reuse].
     *
     * @return [reuse], or null if the view has no size.
     */
    override fun zoomAt(lat: Double, lon: Double, reuse: FloatPoint, shift: Boolean): FloatPoint? {
        // shift is ignored; the point is projected the same way either way.
        return computePixel(lat, lon, reuse)
    }

    /**
     * Subtracts the world-pixel position of the view's top-left corner from the point's
     * world-pixel position. For example, a center at world pixel (1000, 800) in a 200×100 view
     * gives a corner of (900, 750), so a point at (950, 760) lands at (50, 10). Returns null
     * without touching reuse when the view has no area.
     */
    private fun computePixel(lat: Double, lon: Double, reuse: FloatPoint): FloatPoint? {
        if (width <= 0 || height <= 0) return null

        projection.lonLatToPixel(
            centerLon, centerLat, zoomLevel, tileSize, scratchPoint
        )
        val diffX = scratchPoint.x - halfWidth
        val diffY = scratchPoint.y - halfHeight

        projection.lonLatToPixel(lon, lat, zoomLevel, tileSize, scratchPoint)
        reuse.x = (scratchPoint.x - diffX).toFloat()
        reuse.y = (scratchPoint.y - diffY).toFloat()

        // A point off the left side may lie nearer the view one world width over: at zoom 2 with
        // 256-pixel tiles the world is 1024 px wide, so x = -900 becomes 124, which is closer to
        // the left edge. Points past the right edge are shifted the other way.
        if (reuse.x < bounds.left) {
            val worldWidthPx = (pow2(zoomLevel) * tileSize).toDouble()
            val diff1 = abs(reuse.x - bounds.left)
            val diff2 = reuse.x + worldWidthPx
            val diff3 = abs(diff2 - bounds.left)
            if (diff3 < diff1) {
                reuse.x = diff2.toFloat()
            }
        } else if (reuse.x > bounds.right) {
            val worldWidthPx = (pow2(zoomLevel) * tileSize).toDouble()
            val diff1 = abs(reuse.x - bounds.right)
            val diff2 = reuse.x - worldWidthPx
            val diff3 = abs(diff2 - bounds.right)
            if (diff3 < diff1) {
                reuse.x = diff2.toFloat()
            }
        }

        return reuse
    }

    /**
     * Clips the segment between the projected north-west and south-east corners to the view,
     * writing the visible endpoints back into reuse0 and reuse1. Returns false only when both ends
     * lie outside and the segment misses the view.
     */
    override fun zoomToBox(
        northLat: Double, westLon: Double, southLat: Double, eastLon: Double,
        reuse0: FloatPoint,
        reuse1: FloatPoint,
        shift: Boolean
    ): Boolean {
        zoomAt(northLat, westLon, reuse0, true)
        zoomAt(southLat, eastLon, reuse1, true)
        val inside0 = lineClipper.containsPoint(bounds, reuse0)
        val inside1 = lineClipper.containsPoint(bounds, reuse1)
        if (inside0 && inside1) {
            return true
        }
        if (!inside0 && inside1) {
            // With one end inside, the first edge crossing found replaces the outside end.
            clipToEdge(0, reuse0, reuse1, clipPointA)
            reuse0.setFrom(clipPointA)
            return true
        }
        if (inside0 && !inside1) {
            clipToEdge(0, reuse0, reuse1, clipPointB)
            reuse1.setFrom(clipPointB)
            return true
        }
        if (!inside0 && !inside1) {
            AppLog.logDebug("bothOutSide")
            // both ends outside: clip against two edges if the segment crosses the view
            if (lineClipper.segmentIntersectsRect(reuse0, reuse1, bounds)) {
                // The second call skips the edge returned by the first, so clipPointA and
                // clipPointB hold crossings on two different edges.
                clipToEdge(clipToEdge(0, reuse0, reuse1, clipPointA), reuse0, reuse1, clipPointB)
                if (!shift) {
                    reuse0.setFrom(clipPointA)
                    reuse1.setFrom(clipPointB)
                    return true
                }
                // With shift set, the crossing nearer to the original reuse0 becomes reuse0, so
                // the clipped segment keeps its direction.
                if (lineClipper.distanceBetween(reuse0, clipPointA) > lineClipper.distanceBetween(reuse0, clipPointB)) {
                    reuse0.setFrom(clipPointB)
                    reuse1.setFrom(clipPointA)
                } else {
                    reuse0.setFrom(clipPointA)
                    reuse1.setFrom(clipPointB)
                }
                return true
            }
        }
        return false
    }

    val centerLat: Double
        get() = center.latitude
    val centerLon: Double
        get() = center.longitude

    override fun getVisibleBoundingBox(reuse: BBox84): BBox84 {
        reuse.copyFrom(viewBox)
        return reuse
    }

    override fun getMapCenter(reuse: AGeoPoint): AGeoPoint {
        reuse.set(center.latitude, center.longitude)
        return reuse
    }

    override fun setMapCenter(center: GeoPoint) {
        this.center.setFrom(center)
    }

    /**
     * pxScaleX is the longer of the north edge (leftBottom to rightTop) and the south edge
     * (leftTop to rightBottom). pxScaleY is the longer of the west edge (leftBottom to leftTop)
     * and the east edge (rightTop to rightBottom). Both are passed to findFittingZoom as the
     * extent the view must cover.
     */
    override fun getZoomLevelForBox(box: BBox84): Int {
        val leftBottom = box.getNorthWest(topLeft)
        val rightTop = box.getNorthEast(topRight)
        val leftTop = box.getSouthWest(bottomLeft)
        val rightBottom = box.getSouthEast(bottomRight)

        val pxScaleX = max(
            geoDistance.distanceBetween(leftBottom, rightTop),
            geoDistance.distanceBetween(leftTop, rightBottom)
        ).toFloat()
        val pxScaleY = max(
            geoDistance.distanceBetween(leftBottom, leftTop),
            geoDistance.distanceBetween(rightTop, rightBottom)
        ).toFloat()

        return findFittingZoom(pxScaleX, pxScaleY)
    }

    /**
     * Centers the view on [bbox], picks a fitting zoom level and updates the visible bounding box.
     */
    fun zoomToBBox(bbox: BBox84) {
        // The center must be set first, because findFittingZoom measures meters per pixel at the
        // center latitude, and both center and zoom must be set before screenToGeo derives the
        // corners.
        bbox.getCenter(center)
        // isZoomLevelValid stores the level and always returns true, so here it acts as the zoom
        // setter.
        isZoomLevelValid(getZoomLevelForBox(bbox))
        val point1 = AGeoPoint()
        // Pixels (0,0) and (width,height) give the top-left and bottom-right geographic corners
        // from which the visible box is built.
        screenToGeo(0f, 0f, point1)
        val point3 = AGeoPoint()
        screenToGeo(floatWidth, floatHeight, point3)
        viewBox.set(point1.latitude, point3.longitude, point3.latitude, point1.longitude)
    }

    override fun moveMap(lat: Double, lon: Double, dx: Float, dy: Float, redraw: Boolean): Boolean {
        return false
    }

    override fun panBy(dx: Double, dy: Double) {
        // Moves the center to the geo point under the view center offset by (dx, dy) pixels.
        // Passing center as the target works because screenToGeo reads the old center before it
        // writes its result.
        screenToGeo(halfWidth + dx.toFloat(), halfHeight + dy.toFloat(), center)
    }

    override fun zoomIn(reuse: FloatPoint?): Boolean {
        return false
    }

    override fun zoomOut(reuse: FloatPoint?): Boolean {
        return false
    }

    override fun setDoDraw(drawFlag: Boolean) {
    }

    override fun isZoomLevelValid(zoomLevel: Int): Boolean {
        this.zoomLevel = zoomLevel
        return true
    }

    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        this.currentLayer = tiledMapLayer
        // A new tile size changes the world size in pixels for every later projection and
        // meters-per-pixel estimate.
        tileSize = tiledMapLayer.tileSizeOverride
    }

    /**
     * Adds [overlay] to the view overlays.
     */
    override fun addLayer(overlay: MapLayer) {
        viewOverlays.add(overlay)
    }

    /**
     * Remove an overlay (map layer).
     *
     * @return 'true' if the layer was removed, 'false' if not.
     */
    override fun removeLayer(overlay: MapLayer): Boolean {
        // mapOverlays is checked first, so a layer present in both lists is removed only from
        // mapOverlays.
        return if (mapOverlays.contains(overlay)) {
            mapOverlays.remove(overlay)
        } else {
            viewOverlays.remove(overlay)
        }
    }

    /**
     * moveLayerToTop and addLayerAt both append to mapOverlays, ignoring the level. Layers draw in
     * list order, so the last one appended draws on top.
     */
    override fun moveLayerToTop(overlay: MapLayer) {
        mapOverlays.add(overlay)
    }

    override fun addLayerAt(overlay: MapLayer, at: TiledMapView.OverlayLevel?) {
        mapOverlays.add(overlay)
    }

    override fun recalculate() {
    }

    override fun clearLayers() {
    }

    override fun invalidate() {}

    override fun invalidateRect(reuse: Rect) {
        reuse.set(0, 0, width, height)
    }

    override fun refresh() {}

    override fun drawOnBitmap(bmp: Bitmap, widthPx: Int, heightPx: Int, scale: Float, excludedLayerClasses: List<Class<*>>?) {
        // Size, scale and excluded classes are ignored; the bitmap is drawn at its own size with
        // the current center and zoom.
        drawOverlays(bmp)
    }

    fun drawTo(bmp: Bitmap) {
        drawOverlays(bmp)
    }

    /**
     * Map overlays are painted first and view overlays over them. Each list is locked while it is
     * iterated, and every layer draws with DrawTarget.Spot and a null last argument.
     */
    private fun drawOverlays(bmp: Bitmap) {
        val canvas = Canvas(bmp)
        synchronized(mapOverlays) {
            mapOverlays.forEach { layer ->
                layer.draw(canvas, this, MapLayer.DrawTarget.Spot, null)
            }
        }
        synchronized(viewOverlays) {
            viewOverlays.forEach { layer ->
                layer.draw(canvas, this, MapLayer.DrawTarget.Spot, null)
            }
        }
    }

    /**
     * Inverse of computePixel without the world-wrap step: the pixel is offset by the view's
     * top-left world-pixel position and unprojected. pixelToLonLat leaves longitude in x and
     * latitude in y, hence the swapped order in result.set. Returns null when the view has no
     * area, even if reuse was given.
     */
    override fun screenToGeo(x: Float, y: Float, reuse: AGeoPoint?): AGeoPoint? {
        val result = reuse ?: AGeoPoint()
        if (floatWidth <= 0f || floatHeight <= 0f) return null

        projection.lonLatToPixel(
            centerLon, centerLat, zoomLevel, tileSize, scratchPoint
        )

        val diffX = scratchPoint.x - halfWidth
        val diffY = scratchPoint.y - halfHeight

        scratchPoint.setXY(diffX + x, diffY + y)
        AppLog.logDebug("pixel $scratchPoint")
        projection.pixelToLonLat(scratchPoint.x, scratchPoint.y, zoomLevel, tileSize, scratchPoint)
        result.set(scratchPoint.y, scratchPoint.x)

        return result
    }

    /**
     * Returns the highest zoom level at which the view covers the given extent in meters, or -1.
     */
    fun findFittingZoom(widthMeters: Float, heightMeters: Float): Int {
        (tiledMapLayer?.maxZoomLevel ?: 20)
            .let { zoomLevelMax ->
                (tiledMapLayer?.minZoomLevel ?: 0)
                    .let { zoomLevelMin ->
                        (zoomLevelMin..zoomLevelMax)
                            .reversed()
                            .forEach { zoomLevelValue ->
                                val mpp = projection.metersPerPixel(
                                    centerLon, centerLat, zoomLevelValue, baseScale * overZoomFactor, tileSize
                                )
                                // The scan runs from maxZoomLevel (20 without a layer) down to
                                // minZoomLevel (0 without one), and the scale factor is 1 because
                                // baseScale and overZoomFactor are both 1. For example, at 5 m per
                                // pixel a 200 px wide view spans 1000 m, which covers a 900 m
                                // width, so that level is returned if the height also fits.
                                val mWidth = mpp * width
                                val mHeight = mpp * height

                                // The comparison is strict: an extent exactly equal to the span
                                // does not fit at that level.
                                if (mWidth > widthMeters && mHeight > heightMeters) {
                                    return zoomLevelValue
                                }
                            }
                    }
            }

        return -1
    }

    override fun reset() {
    }

    /**
     * Intersects the segment [start]-[end] with the view edges (8 top, 4 bottom, 1 left, 2 right),
     * skipping the edge given in [edges]. Returns the edge hit, or -1.
     */
    private fun clipToEdge(edges: Int, start: FloatPoint, end: FloatPoint, result: FloatPoint): Int {
        // Edges are tested in the order top, bottom, left, right, and the first one the segment
        // crosses wins; passing 0 skips none.
        if (edges != 8) {
            lineStart.setXY(0f, 0f)
            lineEnd.setXY(floatWidth, 0f)

            if (lineClipper.intersect(lineStart, lineEnd, start, end, false, result)) {
                return 8
            }
        }

        if (edges != 4) {
            lineStart.setXY(0f, floatHeight)
            lineEnd.setXY(width.toFloat(), floatHeight)

            if (lineClipper.intersect(lineStart, lineEnd, start, end, false, result)) {
                return 4
            }
        }

        if (edges != 1) {
            lineStart.setXY(0f, 0f)
            lineEnd.setXY(0f, floatHeight)

            if (lineClipper.intersect(lineStart, lineEnd, start, end, false, result)) {
                return 1
            }
        }

        if (edges != 2) {
            lineStart.setXY(floatWidth, 0f)
            lineEnd.setXY(floatWidth, floatHeight)

            if (lineClipper.intersect(lineStart, lineEnd, start, end, false, result)) {
                return 2
            }
        }

        return -1
    }

    /**
     * 2 to the power exponent as an Int: zoom 0 gives 1 and zoom 3 gives 8.
     */
    private fun pow2(exponent: Int): Int {
        return 2.0.pow(exponent).toInt()
    }

    override fun locationToPoint(loc: Location, reuse: FloatPoint): FloatPoint? {
        return computePixel(loc.latitude, loc.longitude, reuse)
    }

    override fun projectPoint(gPoint: GeoPoint, reuse: FloatPoint): FloatPoint? {
        return computePixel(gPoint.latitude, gPoint.longitude, reuse)
    }

}
