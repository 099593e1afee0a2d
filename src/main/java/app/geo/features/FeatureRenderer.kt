/*
 * Rasterizes a FeatureCollection into a new bitmap by letting each overlay draw itself against a
 * minimal, off-screen implementation of the TiledMapView interface. renderBitmap first fixes that
 * view's center, zoom and optional clip bounds, taken either from RenderParams or from the
 * collection's cached bounds. It then draws polygons, multipolygons, paths and nodes in that
 * order, so later kinds paint over earlier ones. The inner view keeps only the state that
 * projection needs (center, zoom, size, visible bounds), and most of its interface methods are
 * no-ops or return constants. Scratch objects such as the shared Path and the screen points are
 * fields of the renderer, reused across calls and mutated during every render.
 */
package app.geo.features

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.route.FloatPoint
import app.route.GeoPoint
import app.util.GeoDistance
import app.util.PathGeometry
import com.miberen.mapapp.TileCoordinateConverter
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

/**
 * Renders a [FeatureCollection] of vector overlays onto a bitmap.
 *
 * The public API uses a single [RenderParams] object for all options such as [DrawConfig],
 * rasterization width and height, background color, and zoom.
 */
class FeatureRenderer {

    /**
     * Reused by every polygon, multipolygon and polyline draw call in renderBitmap instead of
     * allocating a new path for each overlay.
     */
    private val path = Path()
    private val tempPoint = AGeoPoint()
    /**
     * Output buffers for the inner view's zoomToBox clipping; they live on the outer renderer, so
     * every view it creates shares them.
     */
    private val tempScreenPointA = FloatPoint()
    private val tempScreenPointB = FloatPoint()

    /**
     * Configuration object used by [FeatureRenderer.renderBitmap].
     *
     * @param width Bitmap width in pixels.
     * @param height Bitmap height in pixels.
     * @param zoom Optional fixed zoom level, only applied together with [bounds]. Use -1 to leave it unset. Without bounds the zoom is calculated from the collection bounds.
     * @param bounds Optional geographic clip bounds. When omitted, collection bounds are rendered.
     * @param style Optional Overlay draw style for polygon and multipolygon elements.
     * @param backgroundColor Optional background color for the full bitmap. Set null to keep transparent background.
     */
    class RenderParams(
        val width: Int = 256,
        val height: Int = 256,
        val zoom: Int = -1,
        val bounds: BBox84? = null,
        val style: DrawConfig? = null,
        val backgroundColor: Int? = Color.parseColor("#ffffffff")
    )

    /**
     * Headless map view sized to the bitmap; it answers the overlays' projection and zoom queries
     * while their drawing goes straight to the canvas.
     */
    private inner class RenderMapView(private val width: Int, private val height: Int) : TiledMapView {
        private var mapRotation = 0f
        private var drawing = false
        private var zoomLevel = 0
        private var tilesLoaded = false
        private var pendingRequests = 0
        private var uniqueTileZoom = 0
        private val projection = TileCoordinateConverter()
        private val lineClipper = PathGeometry()
        private val geoDistance = GeoDistance()
        // Scratch corner points filled by getZoomLevelForBox, so measuring a box allocates no new
        // points.
        private val northWestPoint = AGeoPoint()
        private val northEastPoint = AGeoPoint()
        private val southWestPoint = AGeoPoint()
        private val southEastPoint = AGeoPoint()

        /** Current visible area */
        private var mapBounds: BBox84? = BBox84.world()

        // Integer half sizes used as the screen offset of the map center; an odd width such as 255
        // gives 127.
        private val halfWidth = (this.width / 2f).toInt()
        private val halfHeight = (this.height / 2f).toInt()

        // Rectangle covering the whole bitmap in pixels, used for the wraparound tests in
        // projectToView and for clipping in zoomToBox.
        private val viewport = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())

        private val mapCenter = AGeoPoint()
        private val tileSize = 256

        private var baseScale = 1.0f
        private val overZoomFactor = 1.0f

        private var enabled = true

        private val tempPointA = FloatPoint()
        private val tempPointB = FloatPoint()

        // Edge codes: 8 top, 4 bottom, 1 left, 2 right, -1 none
        private fun clipToEdge(skipEdge: Int, clipStart: FloatPoint, clipEnd: FloatPoint, result: FloatPoint): Int {
            if (skipEdge != 8) {
                tempPointA.setXY(0f, 0f)
                tempPointB.setXY(width.toFloat(), 0f)
                if (lineClipper.intersect(tempPointA, tempPointB, clipStart, clipEnd, false, result)) {
                    return 8
                }
            }
            if (skipEdge != 4) {
                tempPointA.setXY(0f, height.toFloat())
                tempPointB.setXY(width.toFloat(), height.toFloat())
                if (lineClipper.intersect(tempPointA, tempPointB, clipStart, clipEnd, false, result)) {
                    return 4
                }
            }
            if (skipEdge != 1) {
                tempPointA.setXY(0f, 0f)
                tempPointB.setXY(0f, height.toFloat())
                if (lineClipper.intersect(tempPointA, tempPointB, clipStart, clipEnd, false, result)) {
                    return 1
                }
            }
            if (skipEdge != 2) {
                tempPointA.setXY(width.toFloat(), 0f)
                tempPointB.setXY(width.toFloat(), height.toFloat())
                if (lineClipper.intersect(tempPointA, tempPointB, clipStart, clipEnd, false, result)) {
                    return 2
                }
            }
            return -1
        }

        private fun zoomScale(zoom: Int): Int {
            // Tiles per axis at a zoom level; zoom 3 gives 8, so the world is 8 * 256 = 2048
            // pixels wide.
            return 2.0.pow(zoom).toInt()
        }

        private fun projectToView(lat: Double, lon: Double, reuse: FloatPoint): FloatPoint? {
            // Returns null for a view with no area, so callers must handle a missing screen point.
            if (width <= 0 || height <= 0) {
                return null
            }
            // The origin is the center's world pixel position minus half the view, so the center
            // lands at (halfWidth, halfHeight), and a point's screen position is its world pixel
            // position minus that origin.
            val originX = projection.longitudeToPixelX(mapCenter.longitude, zoomLevel, tileSize) - halfWidth
            val originY = projection.latitudeToPixelY(mapCenter.latitude, zoomLevel, tileSize) - halfHeight
            reuse.x = (projection.longitudeToPixelX(lon, zoomLevel, tileSize) - originX).toFloat()
            reuse.y = (projection.latitudeToPixelY(lat, zoomLevel, tileSize) - originY).toFloat()

            // Handles longitude wraparound: a point lying off one side is shifted by one world
            // width if that brings it closer to that edge; e.g. at zoom 1 (a 512 px world) with x
            // = -400 and a left edge of 0, the shifted x = 112 is closer (112 vs 400) and is used.
            if (reuse.x < viewport.left) {
                val delta = (zoomScale(zoomLevel) * tileSize).toDouble()

                if (abs(reuse.x - viewport.left) > abs((reuse.x + delta) - viewport.left)) {
                    reuse.x = (reuse.x + delta).toFloat()
                }
            } else if (reuse.x > viewport.right) {
                val delta = (zoomScale(zoomLevel) * tileSize).toDouble()

                if (abs(reuse.x - viewport.right) > abs((reuse.x - delta) - viewport.right)) {
                    reuse.x = (reuse.x - delta).toFloat()
                }
            }

            return reuse
        }

        override fun addLayer(overlay: MapLayer) {}

        override fun removeLayer(overlay: MapLayer): Boolean {
            return false
        }

        override fun zoomIn(point: FloatPoint?): Boolean {
            return false
        }

        override fun locationToPoint(loc: Location, reuse: FloatPoint): FloatPoint? {
            return projectToView(loc.latitude, loc.longitude, reuse)
        }

        override fun reset() {}

        override fun moveMap(lat: Double, lon: Double, dx: Float, dy: Float, animate: Boolean): Boolean {
            return false
        }

        override fun init(ctx: Context, cacheRoot: File, layer: TiledMapLayer?, callback: TileMapViewCallback, lat: Double, lon: Double, zoom: Int) {
            // Only records that init ran, which isRunning then reports; the context, cache and
            // callback are not kept.
            tilesLoaded = true
        }

        override fun isReady(): Boolean {
            return drawing
        }

        override fun isBusy(): Boolean {
            return enabled
        }

        fun zoomForSize(neededWidth: Float, neededHeight: Float): Int {
            // Tries zoom levels from 23 down to 1 and returns the first, and so the most detailed,
            // at which the view's ground span exceeds the needed meters in both directions, or 0
            // when none fits. metersPerPixel is read at the current center latitude, so the center
            // must be set before this is called.
            for (zoom in 23 downTo 1) {
                val metersPerPixel: Double = projection.metersPerPixel(mapCenter.latitude, zoom, tileSize, baseScale)
                val fitsHorizontally = width * metersPerPixel > neededWidth
                val fitsVertically = (metersPerPixel * height) > neededHeight

                if (fitsHorizontally && fitsVertically) {
                    return zoom
                }
            }
            return 0
        }

        override fun isZoomLevelValid(zoom: Int): Boolean {
            // Acts as the zoom setter here: it stores any value without a range check and always
            // reports it as valid, and renderBitmap relies on this side effect.
            zoomLevel = zoom
            return true
        }

        override fun isRunning(): Boolean {
            return tilesLoaded
        }

        override fun recalculate() {}

        override fun zoomAt(lat: Double, lon: Double, reuse: FloatPoint, animate: Boolean): FloatPoint? {
            return projectToView(lat, lon, reuse)
        }

        override fun getBaseScale(): Float {
            return baseScale
        }

        override fun getHeading(): Float {
            return 0.0f
        }

        override fun getMapOverlays(): List<MapLayer> {
            return ArrayList<MapLayer>()
        }

        override fun getMapRotation(): Float {
            return mapRotation
        }

        override fun getMetersPerPixel(): Double {
            return projection.metersPerPixel(mapCenter.latitude, zoomLevel, tileSize, baseScale)
        }

        override fun getOverZoomFactor(): Float {
            return overZoomFactor
        }

        override fun getPendingRequestsCount(): Int {
            return pendingRequests
        }

        override fun getTiledMapLayer(): TiledMapLayer? {
            return null
        }

        override fun getTiledOverlay(): TiledMapLayer? {
            return null
        }

        override fun getUniqueTileZoomLevel(): Int {
            return uniqueTileZoom
        }

        override fun getViewOverlays(): List<MapLayer> {
            return ArrayList<MapLayer>()
        }

        override fun getZoomLevel(): Int {
            return zoomLevel
        }

        override fun getZoomLevelAdjustedToESPGS3857(): Int {
            return zoomLevel
        }

        override fun panBy(lat: Double, lon: Double) {
            mapCenter.set(lat, lon)
        }

        override fun invalidate() {}

        override fun invalidateRect(reuse: Rect) {}

        override fun screenToGeo(x: Float, y: Float, point: AGeoPoint?): AGeoPoint? {
            return null
        }

        override fun zoomToBox(lat1: Double, lon1: Double, lat2: Double, lon2: Double, reuse0: FloatPoint, reuse1: FloatPoint, sortEnds: Boolean): Boolean {
            // Despite its name this does not change zoom: it projects both ends to screen points,
            // clips the segment between them to the viewport in place in reuse0 and reuse1, and
            // returns whether any part of it is visible.
            zoomAt(lat1, lon1, reuse0, true)
            zoomAt(lat2, lon2, reuse1, true)

            val start = lineClipper.containsPoint(viewport, reuse0)
            val end = lineClipper.containsPoint(viewport, reuse1)

            if (start && end) {
                return true
            }

            if (!start && end) {
                // Only the outside end is replaced by its edge crossing, and the returned edge
                // code is ignored in this case.
                clipToEdge(0, reuse0, reuse1, tempScreenPointA)
                reuse0.setFrom(tempScreenPointA)

                return true
            }

            if (start && !end) {
                clipToEdge(0, reuse0, reuse1, tempScreenPointB)
                reuse1.setFrom(tempScreenPointB)

                return true
            }

            if (!start && !end) {
                // With both ends outside, the segment can still cross the view; two clipToEdge
                // calls then find the entry and exit points, the second skipping the edge the
                // first one found.
                val doIntersect = lineClipper.segmentIntersectsRect(reuse0, reuse1, viewport)

                if (doIntersect) {
                    val edge1 = clipToEdge(0, reuse0, reuse1, tempScreenPointA)
                    clipToEdge(edge1, reuse0, reuse1, tempScreenPointB)

                    if (!sortEnds) {
                        reuse0.setFrom(tempScreenPointA)
                        reuse1.setFrom(tempScreenPointB)

                        return true
                    }

                    // With sortEnds set, reuse0 receives the crossing nearer the original start,
                    // so the clipped segment keeps the direction of the input.
                    if (lineClipper.distanceBetween(reuse0, tempScreenPointA) > lineClipper.distanceBetween(reuse0, tempScreenPointB)) {
                        reuse0.setFrom(tempScreenPointB)
                        reuse1.setFrom(tempScreenPointA)
                    } else {
                        reuse0.setFrom(tempScreenPointA)
                        reuse1.setFrom(tempScreenPointB)
                    }

                    return true
                }
            }

            return false
        }

        override fun getVisibleBoundingBox(reuse: BBox84): BBox84 {
            // Copies the stored bounds into the caller's box; mapBounds is the whole world unless
            // renderBitmap passed explicit bounds through setBounds.
            reuse.copyFrom(mapBounds!!)
            return reuse
        }

        override fun getMapCenter(reuse: AGeoPoint): AGeoPoint {
            reuse.setFromPoint(mapCenter)
            return reuse
        }

        override fun drawOnBitmap(bmp: Bitmap, offsetX: Int, offsetY: Int, scale: Float, layers: List<Class<*>>?) {}

        override fun projectPoint(gPoint: GeoPoint, reuse: FloatPoint): FloatPoint? {
            return projectToView(gPoint.latitude, gPoint.longitude, reuse)
        }

        override fun refresh() {}

        fun setBounds(bounds: BBox84) {
            this.mapBounds = bounds
        }

        override fun setDoDraw(doDraw: Boolean) {}

        override fun setMapCenter(center: GeoPoint) {
            mapCenter.setFrom(center)
        }

        override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {}

        override fun moveLayerToTop(overlay: MapLayer) {}

        override fun addLayerAt(overlay: MapLayer, level: TiledMapView.OverlayLevel?) {}

        override fun clearLayers() {}

        override fun zoomOut(point: FloatPoint?): Boolean {
            return false
        }

        override fun getZoomLevelForBox(bbox: BBox84): Int {
            // Measures the box's geographic edges and keeps the longer of the north and south
            // edges and the longer of the west and east edges, so the chosen zoom fits the widest
            // part of the box.
            val nw = bbox.getNorthWest(northWestPoint)
            val ne = bbox.getNorthEast(northEastPoint)
            val sw = bbox.getSouthWest(southWestPoint)
            val se = bbox.getSouthEast(southEastPoint)

            val horizontalMeters = max(geoDistance.distanceBetween(nw, ne), geoDistance.distanceBetween(sw, se))
            val verticalMeters = max(geoDistance.distanceBetween(nw, sw), geoDistance.distanceBetween(ne, se))

            return zoomForSize(horizontalMeters.toFloat(), verticalMeters.toFloat())
        }
    }

    /**
     * Render a [FeatureCollection] to a bitmap using the supplied parameters.
     *
     * @param ftCollection The collection to render.
     * @param params Render configuration (size, zoom, optional bounds and [DrawConfig]).
     * @return A bitmap containing the collection.
     */
    fun renderBitmap(ftCollection: FeatureCollection, params: RenderParams = RenderParams()): Bitmap {
        // ARGB_8888 keeps an alpha channel, so a null backgroundColor leaves undrawn pixels
        // transparent; the default color is opaque white.
        val bmp = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        params.backgroundColor?.let { c.drawColor(it) }

        val mapView = RenderMapView(width = params.width, height = params.height)

        val box = if (params.bounds != null) {
            mapView.setBounds(params.bounds)
            // The center is set before getZoomLevelForBox runs because zoomForSize reads meters
            // per pixel at the center latitude.
            mapView.setMapCenter(params.bounds.getCenter(tempPoint))

            // A fixed zoom is honored only in this branch; -1 means the zoom is derived from the
            // bounds.
            if (params.zoom != -1) {
                mapView.isZoomLevelValid(params.zoom)
            } else {
                mapView.isZoomLevelValid(mapView.getZoomLevelForBox(params.bounds))
            }

            params.bounds
        } else {
            // Without explicit bounds, the collection's cached bounds drive both center and zoom,
            // and mapBounds stays the world box.
            ftCollection.bounds.also {
                mapView.setMapCenter(it.getCenter(tempPoint))
                mapView.isZoomLevelValid(mapView.getZoomLevelForBox(it))
            }
        }

            // Render polygons
        box?.let { bounds ->
            for (polygon in ftCollection.polygons) {
                // The optional style overrides drawing only for polygons and multipolygons; paths
                // and nodes use their own styles.
                polygon.drawTo(c, mapView, bounds, path, isHit = false, osOverride = params.style)
            }

            // Render Multipolygon
            for (multipolygon in ftCollection.multiPolygons) {
                multipolygon.drawPolygons(c, mapView, bounds, path, false, userPaint = params.style)
            }

            // Render polylines
            for (polyline in ftCollection.paths) {
                polyline.draw(c, mapView, bounds, path)
            }

            // Render markers/points
            for (node in ftCollection.nodes) {
                // Nodes are drawn last and so appear above all other kinds.
                node.draw(c, mapView, bounds, Unit)
            }
        }

        return bmp
    }
}
