/*
 * Draws a map from square tiles and lets the user pan and zoom it. The map position is a centre in
 * degrees plus an integer zoom level; every conversion goes through the layer's projection into
 * world pixels, and the world is tileSize shl zoomLevel pixels wide. init must run first, because
 * it creates the tile provider that drawTiles and zoom changes need. Each onDraw works out which
 * tiles cover the view, takes their bitmaps from the provider, and then draws the overlay lists.
 * Load results come back through onLoadResult, which redraws the view or marks the tile as failed.
 * During a pinch the drawing is scaled by pinchScale, and when the pinch ends the scale is rounded
 * to whole zoom steps.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.map.tile.Projection
import app.map.tile.WebMercatorProjection
import app.route.DoublePoint
import app.route.FloatPoint
import app.route.GeoPoint
import app.util.AppLog
import app.util.GeoUtils
import app.util.PathGeometry
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import java.io.File
import java.util.Collections
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The on-screen map view: draws the tiles of its [TiledMapLayer] (loaded through the tile pipeline,
 * from the file cache or over HTTP) and its overlays, pans by drag, zooms by pinch, double tap and
 * [zoomIn]/[zoomOut].
 */
class ScreenTileMapView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), TiledMapView, LoadResultListener {

    /**
     * The base layer. Its zoom range bounds clampZoom; while it is null, only the background and
     * the overlays are drawn.
     */
    private var tiledMapLayer: TiledMapLayer? = null
    private var tiledOverlay: TiledMapLayer? = null
    private var callback: TileMapViewCallback? = null
    /**
     * Created by init and set to null by release. Every tile path checks it for null first.
     */
    private var tileProvider: PendingRequestQueue? = null
    private var cacheRoot: File? = null
    /**
     * Replaced in setTiledMapLayer by the layer's projection, or by Web Mercator when the layer
     * has none.
     */
    private var projection: Projection = WebMercatorProjection()

    /**
     * The centre is kept in degrees, so a zoom change needs no conversion. setCenterFromPixel
     * wraps the longitude into -180..180, but setMapCenter stores it as given.
     */
    private var centerLat = 0.0
    private var centerLon = 0.0
    /**
     * Held within clampZoom's range by setZoomAround, setTiledMapLayer and recalculate.
     */
    private var zoomLevel = 0
    /**
     * Taken from the layer's tileSizeOverride. At zoom 3 with 256 the world is 2048 pixels across.
     */
    private var tileSize = 256

    /** Scale of the running pinch gesture (1 when none). */
    private var pinchScale = 1f
    /**
     * Only getMetersPerPixel and getBaseScale read it; drawing ignores it.
     */
    private var baseScale = 1f

    /**
     * While false, onDraw returns before drawing anything.
     */
    private var doDraw = true
    /**
     * When set, drawTiles skips each tile that has no file under cacheRoot.
     */
    private var offline = false
    private var showZoomAnimation = true
    private var tapZoomEnabled = true
    private var roundedCornersRadius = 0f

    /**
     * GROUND layers are drawn before the view overlays. Iterating a synchronized list needs its
     * lock, which drawMap takes.
     */
    private val mapOverlays = Collections.synchronizedList(ArrayList<MapLayer>())
    private val viewOverlays = Collections.synchronizedList(ArrayList<MapLayer>())

    /** Tiles whose loading failed; not requested again until [refresh]. */
    private val failedTiles = Collections.synchronizedSet(HashSet<String>())

    /**
     * Shared output of every projection call. Each method copies the values it needs, as zoomAt
     * copies cx and cy, before the next call overwrites them.
     */
    private val scratch = DoublePoint(0.0, 0.0)
    /**
     * The clipper and the points below serve only zoomToBox and clipToEdge.
     */
    private val clipper = PathGeometry()
    private val clipA = FloatPoint()
    private val clipB = FloatPoint()
    private val edgeStart = FloatPoint()
    private val edgeEnd = FloatPoint()
    private val viewRect = RectF()
    private val tileRect = RectF()
    private val clipRect = RectF()
    /**
     * Bitmap filtering smooths tiles while the canvas is scaled by a pinch.
     */
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val backgroundColor = context.resources.getColor(R.color.mapview_background, null)

    /**
     * For each gesture the callback is asked first; when it returns true, the view's own handling
     * is skipped.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        // distanceX is the previous x minus the current x, so dragging left moves the centre east.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (callback?.onScroll(distanceX, distanceY) == true) return true
            panBy(distanceX.toDouble(), distanceY.toDouble())
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (callback?.onDoubleTap(e) == true) return true
            // A double tap zooms in one step, keeping the tapped spot under the finger.
            if (tapZoomEnabled) zoomIn(FloatPoint(e.x, e.y))
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Only the callback handles single taps; without a callback the tap is unhandled.
            return callback?.onSingleTapConfirmed(e) ?: false
        }

        override fun onLongPress(e: MotionEvent) {
            callback?.onLongPress(e)
        }
    })

    /**
     * Used only until onSizeChanged has created touchDetector.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamped to 0.25..4, which is at most two zoom steps either way. For example, 1.5
            // times a factor of 1.2 gives 1.8.
            pinchScale = max(0.25f, min(pinchScale * detector.scaleFactor, 4f))
            callback?.onOverzoom(pinchScale)
            invalidate()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Rounds log2 of the scale: 1.8 gives 0.85 and so 1 step, 0.6 gives -0.74 and so -1,
            // and 1.3 gives 0.38 and so 0. pinchScale returns to 1 first, so setZoomAround reads
            // its focus in unscaled pixels.
            val steps = (ln(pinchScale.toDouble()) / ln(2.0)).roundToInt()
            pinchScale = 1f
            setZoomAround(zoomLevel + steps, detector.focusX, detector.focusY)
        }
    })

    /** Pinch (and two-finger) gestures of the map: [TouchGestureDetector], made once the view has its size. */
    private var touchDetector: TouchGestureDetector? = null
    /**
     * Set when a pinch starts and cleared by onTouchEvent on UP or CANCEL. While it is set,
     * gestureDetector gets no events, so lifting the fingers does not turn into a scroll or a tap.
     */
    private var pinching = false
    private val pinchListener = object : TouchGestureDetector.Listener {
        // These callbacks return false or do nothing; this listener handles only the pinch.
        override fun onScroll(dx: Float, dy: Float): Boolean = false
        override fun onDown(): Boolean = false
        override fun onTwoFingerGesture(x: Float, y: Float, value: Float): Boolean = false
        override fun onLongPress(x: Float, y: Float) {}
        override fun onSingleTap(x: Float, y: Float) {}
        override fun onUp() {}
        override fun onPinchStart(): Boolean {
            pinching = true
            return true
        }
        // Uses the same clamp as scaleDetector.
        override fun onScale(x: Float, y: Float, scale: Float, dx: Float, dy: Float): Boolean {
            pinchScale = max(0.25f, min(pinchScale * scale, 4f))
            callback?.onOverzoom(pinchScale)
            invalidate()
            return true
        }
        // Rounds to zoom steps around the pinch end point, as in scaleDetector.
        override fun onPinchEnd(x: Float, y: Float) {
            val steps = (ln(pinchScale.toDouble()) / ln(2.0)).roundToInt()
            pinchScale = 1f
            setZoomAround(zoomLevel + steps, x, y)
        }
    }

    init {
        isClickable = true
    }

    // ---- set-up ----------------------------------------------------------------------------------

    override fun init(
        ctx: Context, cacheRoot: File, tiledMapLayer: TiledMapLayer?, callback: TileMapViewCallback?,
        centerLat: Double, centerLon: Double, zoomLevel: Int
    ) {
        this.cacheRoot = cacheRoot
        this.callback = callback
        this.centerLat = centerLat
        this.centerLon = centerLon
        this.zoomLevel = zoomLevel
        // A previous provider is shut down before it is replaced.
        tileProvider?.shutdown()
        val config = TileProvider.TileProviderConfig(ctx, TILE_CACHE_SIZE, cacheRoot, ctx.cacheDir, this)
        tileProvider = TileCacheManager2(config).also { it.setActive(true) }
        tiledMapLayer?.let { setTiledMapLayer(it) }
        // When the view is not laid out yet, the callback is posted, so it does not run inside
        // init while the view has no size.
        if (isLaidOut) {
            callback?.onMapViewReady(this)
        } else {
            post { callback?.onMapViewReady(this) }
        }
    }

    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        this.tiledMapLayer = tiledMapLayer
        // Everything below uses the new tile size and projection.
        tileSize = tiledMapLayer.tileSizeOverride
        if (tiledMapLayer is OutOfBoundsTileLayer) tiledMapLayer.setAppContext(context)
        val newProjection = tiledMapLayer.projection ?: WebMercatorProjection()
        // Projections are compared by SRID, so onProjectionChanged fires only when that id
        // differs.
        val changed = newProjection.srid != projection.srid
        projection = newProjection
        tileProvider?.flush()
        // The failed set is keyed by tile URL, so clearing it lets the new layer's tiles be
        // requested.
        failedTiles.clear()
        tiledMapLayer.prepare(context, layerListener)
        // The current zoom is clamped into the new layer's range.
        zoomLevel = clampZoom(zoomLevel)
        if (changed) callback?.onProjectionChanged(projection)
        invalidate()
    }

    /**
     * Both layer errors and layer messages lead to a refresh.
     */
    private val layerListener = object : TiledMapLayer.TileLayerListener {
        override fun onLayerError(layer: TiledMapLayer, error: TiledMapLayer.TileLayerListener.TileLayerError, message: String) {
            AppLog.warn("Layer $layer: $error $message")
            refresh()
        }

        override fun onLayerMessage(layer: TiledMapLayer, message: String) {
            refresh()
        }
    }

    override fun getTiledMapLayer(): TiledMapLayer? = tiledMapLayer

    override fun getTiledOverlay(): TiledMapLayer? = tiledOverlay

    /**
     * The overlay is drawn over the base tiles with the same tile grid and zoom.
     */
    fun setTiledOverlay(overlay: TiledMapLayer?) {
        tiledOverlay = overlay
        invalidate()
    }

    fun getMapTileProvider(): PendingRequestQueue? = tileProvider

    fun setOffline(offline: Boolean) {
        this.offline = offline
        // The flag is passed to the provider, as onAttachedToWindow and onDetachedFromWindow do.
        tileProvider?.stopPendingRequests(offline)
    }

    fun setRoundedCornersRadius(radius: Float) {
        roundedCornersRadius = radius
        invalidate()
    }

    fun setShowZoomAnimation(show: Boolean) {
        showZoomAnimation = show
    }

    fun setTapZoomEnabled(enabled: Boolean) {
        tapZoomEnabled = enabled
    }

    // ---- centre and zoom -------------------------------------------------------------------------

    override fun getMapCenter(reuse: AGeoPoint): AGeoPoint {
        reuse.set(centerLat, centerLon)
        return reuse
    }

    fun getMapCenter(): AGeoPoint = getMapCenter(AGeoPoint())

    /**
     * No wrapping, clamping or callback happens here.
     */
    override fun setMapCenter(geoPoint: GeoPoint) {
        centerLat = geoPoint.latitude
        centerLon = geoPoint.longitude
        invalidate()
    }

    override fun getZoomLevel(): Int = zoomLevel

    /**
     * The focus is the view's middle; while the view has no size, that middle is 0,0.
     */
    fun setZoomLevel(zoom: Int) {
        setZoomAround(zoom, width / 2f, height / 2f)
    }

    override fun getZoomLevelAdjustedToESPGS3857(): Int = zoomLevel

    override fun getUniqueTileZoomLevel(): Int = zoomLevel

    /** Sets the zoom level if it lies in the layer's range; returns whether it does. */
    override fun isZoomLevelValid(zoom: Int): Boolean {
        // With a layer range of 3..17, zoom 18 clamps to 17, so the method returns false and the
        // zoom stays unchanged.
        if (zoom != clampZoom(zoom)) return false
        setZoomLevel(zoom)
        return true
    }

    /**
     * A maxZoomLevel of 0 or less counts as unset and gives 19.
     */
    private fun maxZoom(layer: TiledMapLayer?) =
        if (layer != null && layer.maxZoomLevel > 0) layer.maxZoomLevel else DEFAULT_MAX_ZOOM

    private fun clampZoom(zoom: Int): Int {
        val layer = tiledMapLayer
        // With a min of 2 and an unset max, zoom 25 gives 19 and zoom 0 gives 2.
        return max(layer?.minZoomLevel ?: 0, min(zoom, maxZoom(layer)))
    }

    /**
     * Change the zoom level keeping the location under the given view point in place.
     */
    private fun setZoomAround(newZoom: Int, px: Float, py: Float): Boolean {
        val zoom = clampZoom(newZoom)
        // Even when the zoom is unchanged, the view is redrawn, so a pinch preview returns to
        // scale 1.
        if (zoom == zoomLevel) {
            invalidate()
            return false
        }
        // The focus is read at the old zoom, before zoomLevel changes.
        val focus = screenToGeo(px, py, AGeoPoint())
        zoomLevel = zoom
        // put the focus back under (px, py)
        projection.lonLatToPixel(focus.longitude, focus.latitude, zoomLevel, tileSize, scratch)
        // The new centre is the focus pixel minus the focus's offset from the view's middle. In a
        // 1000 by 800 view with a focus at 700,400, the offset is 200,0; a focus at world x 51200
        // then gives centre x 51000.
        val cx = scratch.x - (px - width / 2f)
        val cy = scratch.y - (py - height / 2f)
        setCenterFromPixel(cx, cy)
        // Asks for the tile that holds the new centre pixel first.
        tileProvider?.enqueueRequest(cx.toLong() / tileSize, cy.toLong() / tileSize, zoomLevel)
        callback?.onZoomLevelChanged(zoomLevel)
        invalidate()
        return true
    }

    override fun zoomIn(reuse: FloatPoint?): Boolean {
        // A null point zooms around the middle of the view.
        return setZoomAround(zoomLevel + 1, reuse?.x ?: (width / 2f), reuse?.y ?: (height / 2f))
    }

    override fun zoomOut(reuse: FloatPoint?): Boolean {
        return setZoomAround(zoomLevel - 1, reuse?.x ?: (width / 2f), reuse?.y ?: (height / 2f))
    }

    fun zoomIn(): Boolean = zoomIn(null)

    fun zoomOut(): Boolean = zoomOut(null)

    /**
     * Searches down from the maximum zoom for the first level at which the box's pixel extent fits
     * the view. A box 1000 pixels wide at zoom 15 in a 600-pixel view is 500 wide at 14, so the
     * result is 14. The search stops at the layer's minimum even if the box still does not fit.
     */
    override fun getZoomLevelForBox(box: BBox84): Int {
        val nw = box.getNorthWest(AGeoPoint())
        val se = box.getSouthEast(AGeoPoint())
        // A view without a size is treated as 256 by 256.
        val w = if (width > 0) width else 256
        val h = if (height > 0) height else 256
        var zoom = maxZoom(tiledMapLayer)
        val minZoom = tiledMapLayer?.minZoomLevel ?: 0
        while (zoom > minZoom) {
            projection.lonLatToPixel(nw.longitude, nw.latitude, zoom, tileSize, scratch)
            val x0 = scratch.x
            val y0 = scratch.y
            projection.lonLatToPixel(se.longitude, se.latitude, zoom, tileSize, scratch)
            if (scratch.x - x0 <= w && scratch.y - y0 <= h) break
            zoom--
        }
        return zoom
    }

    fun getZoomLevelForBBox(box: BBox84): Int = getZoomLevelForBox(box)

    /**
     * Projects the line from (north, west) to (south, east) into view pixels ([reuse0], [reuse1]) and cuts it to the
     * view; with [shift] the cut ends keep the line's direction.
     *
     * @return whether a part of the line lies in the view
     */
    override fun zoomToBox(
        north: Double, west: Double, south: Double, east: Double,
        reuse0: FloatPoint, reuse1: FloatPoint, shift: Boolean
    ): Boolean {
        // The shift flag is ignored by zoomAt.
        zoomAt(north, west, reuse0, true)
        zoomAt(south, east, reuse1, true)
        viewRect.set(0f, 0f, width.toFloat(), height.toFloat())
        val inside0 = clipper.containsPoint(viewRect, reuse0)
        val inside1 = clipper.containsPoint(viewRect, reuse1)
        // When both ends are inside, the points stay unchanged.
        if (inside0 && inside1) return true
        // When only one end is inside, the outer end is replaced by the crossing point with the
        // first view edge found.
        if (inside0 != inside1) {
            clipToEdge(0, reuse0, reuse1, clipA)
            if (inside1) reuse0.setFrom(clipA) else reuse1.setFrom(clipA)
            return true
        }
        // When both ends are outside, the line is inside only if it crosses one edge and then a
        // different one.
        val edge = clipToEdge(0, reuse0, reuse1, clipA)
        if (edge == -1 || clipToEdge(edge, reuse0, reuse1, clipB) == -1) return false
        // With shift, reuse0 takes the crossing nearer the original start, so the direction is
        // kept; without shift, the edge search order decides.
        if (shift && clipper.distanceBetween(reuse0, clipA) > clipper.distanceBetween(reuse0, clipB)) {
            reuse0.setFrom(clipB)
            reuse1.setFrom(clipA)
        } else {
            reuse0.setFrom(clipA)
            reuse1.setFrom(clipB)
        }
        return true
    }

    /**
     * Finds where the line [start]-[end] crosses a view edge other than [skipEdge] (8 top, 4 bottom, 1 left, 2 right).
     *
     * @return the edge crossed, or -1
     */
    private fun clipToEdge(skipEdge: Int, start: FloatPoint, end: FloatPoint, result: FloatPoint): Int {
        val w = width.toFloat()
        val h = height.toFloat()
        // Each edge is built as a segment and tested in EDGES order; the first hit wins.
        for (edge in EDGES) {
            if (edge == skipEdge) continue
            when (edge) {
                GeoUtils.TOP -> { edgeStart.setXY(0f, 0f); edgeEnd.setXY(w, 0f) }
                GeoUtils.BOTTOM -> { edgeStart.setXY(0f, h); edgeEnd.setXY(w, h) }
                GeoUtils.LEFT -> { edgeStart.setXY(0f, 0f); edgeEnd.setXY(0f, h) }
                else -> { edgeStart.setXY(w, 0f); edgeEnd.setXY(w, h) }
            }
            if (clipper.intersect(edgeStart, edgeEnd, start, end, false, result)) return edge
        }
        return -1
    }

    // ---- panning ---------------------------------------------------------------------------------

    /**
     * Move the map by the given distance in view pixels.
     */
    override fun panBy(dx: Double, dy: Double) {
        projection.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, scratch)
        // Dividing by pinchScale keeps the map under the finger during a pinch: with a scale of 2,
        // a drag of 100 pixels moves the centre 50 world pixels.
        setCenterFromPixel(scratch.x + dx / pinchScale, scratch.y + dy / pinchScale)
        invalidate()
    }

    /**
     * Center the map on the given location, shifted by (dx, dy) view pixels.
     */
    override fun moveMap(lat: Double, lon: Double, dx: Float, dy: Float, redraw: Boolean): Boolean {
        // dx and dy are world pixels at the current zoom, not divided by pinchScale; the method
        // returns true in every case.
        projection.lonLatToPixel(lon, lat, zoomLevel, tileSize, scratch)
        setCenterFromPixel(scratch.x + dx, scratch.y + dy)
        if (redraw) invalidate()
        return true
    }

    private fun setCenterFromPixel(x: Double, y: Double) {
        // Only y is clamped to the world's height; x is left free and its longitude wrapped
        // instead. With tile size 256 at zoom 3, y stays within 0..2048.
        val mapSize = (tileSize.toLong() shl zoomLevel).toDouble()
        val py = max(0.0, min(y, mapSize))
        projection.pixelToLonLat(x, py, zoomLevel, tileSize, scratch)
        var lon = scratch.x
        // The loops handle any number of whole world widths.
        while (lon < -180.0) lon += 360.0
        while (lon > 180.0) lon -= 360.0
        centerLon = lon
        centerLat = scratch.y
    }

    // ---- projection ------------------------------------------------------------------------------

    /**
     * Project the location to view coordinates.
     */
    override fun zoomAt(lat: Double, lon: Double, reuse: FloatPoint, shift: Boolean): FloatPoint {
        // The view point is half the view plus the offset from the centre pixel, times pinchScale.
        // A point 100 world pixels east of the centre, at scale 2 in a 1000-wide view, lands at x
        // 700.
        projection.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, scratch)
        val cx = scratch.x
        val cy = scratch.y
        projection.lonLatToPixel(lon, lat, zoomLevel, tileSize, scratch)
        reuse.x = (width / 2f + (scratch.x - cx) * pinchScale).toFloat()
        reuse.y = (height / 2f + (scratch.y - cy) * pinchScale).toFloat()
        return reuse
    }

    override fun projectPoint(geoPoint: GeoPoint, reuse: FloatPoint): FloatPoint =
        zoomAt(geoPoint.latitude, geoPoint.longitude, reuse, false)

    override fun locationToPoint(location: Location, reuse: FloatPoint): FloatPoint =
        zoomAt(location.latitude, location.longitude, reuse, false)

    fun projectLocation(location: Location, reuse: FloatPoint): FloatPoint = locationToPoint(location, reuse)

    override fun screenToGeo(x: Float, y: Float, reuse: AGeoPoint?): AGeoPoint {
        projection.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, scratch)
        // This is the inverse of zoomAt: the view offset is divided by pinchScale before the
        // result is turned back into lon/lat.
        val px = scratch.x + (x - width / 2f) / pinchScale
        val py = scratch.y + (y - height / 2f) / pinchScale
        projection.pixelToLonLat(px, py, zoomLevel, tileSize, scratch)
        // set takes latitude first, and scratch.y holds the latitude.
        return (reuse ?: AGeoPoint()).also { it.set(scratch.y, scratch.x) }
    }

    override fun getVisibleBoundingBox(reuse: BBox84): BBox84 {
        // The box is built from the projected top-left and bottom-right view corners.
        val nw = screenToGeo(0f, 0f, AGeoPoint())
        val se = screenToGeo(width.toFloat(), height.toFloat(), AGeoPoint())
        reuse.set(nw.latitude, se.longitude, se.latitude, nw.longitude)
        return reuse
    }

    fun getVisibleBoundingBox(): BBox84 = getVisibleBoundingBox(BBox84())

    /**
     * Both scales apply here, so meters per pixel follow the pinch.
     */
    override fun getMetersPerPixel(): Double =
        projection.metersPerPixel(centerLon, centerLat, zoomLevel, baseScale * pinchScale, tileSize)

    override fun getBaseScale(): Float = baseScale

    /**
     * This view never rotates, so heading and rotation are always 0.
     */
    override fun getHeading(): Float = 0f

    override fun getMapRotation(): Float = 0f

    /**
     * Only stored; nothing in this view reads it except isFeatureEnabled.
     */
    private val enabledFeatures = HashSet<Int>()

    /** Map view features by number (8 = rotation with the heading): this view does not rotate, none is on by default. */
    fun isFeatureEnabled(feature: Int): Boolean = feature in enabledFeatures

    fun setFeature(feature: Int, enabled: Boolean) {
        if (enabled) enabledFeatures.add(feature) else enabledFeatures.remove(feature)
    }

    override fun getOverZoomFactor(): Float = pinchScale

    // ---- state -----------------------------------------------------------------------------------

    override fun getPendingRequestsCount(): Int = tileProvider?.pendingRequestsCount ?: 0

    fun getPendingRequests(): Collection<*>? = tileProvider?.pendingRequests

    override fun isBusy(): Boolean = getPendingRequestsCount() > 0

    /**
     * The view counts as ready only with a layer, a provider and a non-zero width.
     */
    override fun isReady(): Boolean = tiledMapLayer != null && tileProvider != null && width > 0

    override fun isRunning(): Boolean = tileProvider != null

    override fun setDoDraw(doDraw: Boolean) {
        this.doDraw = doDraw
        if (doDraw) invalidate()
    }

    /** Fills [rect] with the view's bounds. */
    override fun invalidateRect(rect: Rect) {
        rect.set(0, 0, width, height)
    }

    override fun recalculate() {
        // Re-clamps the zoom, for instance after the layer's zoom range has changed.
        zoomLevel = clampZoom(zoomLevel)
        invalidate()
    }

    /**
     * Request the tiles again (also those that failed before) and redraw.
     */
    override fun refresh() {
        // postInvalidate works from any thread; refresh is also reached through the layer
        // listener.
        failedTiles.clear()
        postInvalidate()
    }

    fun runRefresh() = refresh()

    /**
     * Drop the loaded tiles and pending requests.
     */
    override fun reset() {
        // flush and then cancelAll on the provider, then a refresh, which also clears the failed
        // tiles.
        tileProvider?.flush()
        tileProvider?.cancelAll()
        refresh()
    }

    fun reset2() = reset()

    /**
     * Stop loading and free the tile caches.
     */
    fun release() {
        // After release, drawTiles draws no tiles and isRunning returns false until init creates a
        // new provider.
        tileProvider?.shutdown()
        tileProvider = null
    }

    // ---- overlays --------------------------------------------------------------------------------

    override fun addLayer(mapLayer: MapLayer) {
        // Layers added this way go to the view overlays, which are drawn last.
        addLayerAt(mapLayer, TiledMapView.OverlayLevel.TOPMOST)
    }

    override fun addLayerAt(mapLayer: MapLayer, level: TiledMapView.OverlayLevel) {
        // Every level other than GROUND goes to viewOverlays.
        if (level == TiledMapView.OverlayLevel.GROUND) mapOverlays.add(mapLayer) else viewOverlays.add(mapLayer)
        invalidate()
    }

    override fun removeLayer(mapLayer: MapLayer): Boolean {
        // The non-short-circuit or removes the layer from both lists.
        val removed = mapOverlays.remove(mapLayer) or viewOverlays.remove(mapLayer)
        if (removed) invalidate()
        return removed
    }

    override fun clearLayers() {
        mapOverlays.clear()
        viewOverlays.clear()
        invalidate()
    }

    override fun moveLayerToTop(mapLayer: MapLayer) {
        // Moves the layer to the end of its list so it is drawn last. A layer found in neither
        // list is appended to viewOverlays.
        val list = if (mapOverlays.contains(mapLayer)) mapOverlays else viewOverlays
        list.remove(mapLayer)
        list.add(mapLayer)
        invalidate()
    }

    /**
     * These return the live synchronized lists; iterate them under their lock.
     */
    override fun getMapOverlays(): List<MapLayer> = mapOverlays

    override fun getViewOverlays(): List<MapLayer> = viewOverlays

    // ---- tiles -----------------------------------------------------------------------------------

    override fun onLoadResult(result: LoadResultListener.LoadResult, tile: TileDescriptor) {
        when (result) {
            // Results may arrive off the UI thread, hence postInvalidate. Any other result records
            // the URL so drawTiles skips that tile until refresh.
            LoadResultListener.LoadResult.LoadSuccess, LoadResultListener.LoadResult.RetrieveSuccess -> postInvalidate()
            else -> failedTiles.add(tile.url)
        }
    }

    /**
     * Draw the tiles of the layer (and the tiled overlay) covering a w x h view centred on the map center.
     */
    private fun drawTiles(c: Canvas, layer: TiledMapLayer, w: Int, h: Int, scale: Float) {
        val provider = tileProvider ?: return
        projection.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, scratch)
        // The visible world-pixel rectangle is the view size divided by scale: a 1000-wide view at
        // scale 2 covers 500 world pixels around the centre.
        val left = scratch.x - w / 2.0 / scale
        val top = scratch.y - h / 2.0 / scale
        val right = left + w / scale
        val bottom = top + h / scale
        val numTiles = 1L shl zoomLevel

        // Rows are clamped to 0..numTiles-1, while columns may fall outside the world on either
        // side.
        val tx0 = floor(left / tileSize).toLong()
        val tx1 = floor(right / tileSize).toLong()
        val ty0 = max(0L, floor(top / tileSize).toLong())
        val ty1 = min(numTiles - 1, floor(bottom / tileSize).toLong())

        c.save()
        // Scaling about the view's middle and then translating maps a drawing offset x from left
        // to view x times scale. So a tile at offset 256 is drawn at 512 when the scale is 2.
        c.scale(scale, scale, w / 2f, h / 2f)
        c.translate(((w / 2.0) - (w / 2.0 / scale)).toFloat(), ((h / 2.0) - (h / 2.0 / scale)).toFloat())
        for (ty in ty0..ty1) {
            for (tx in tx0..tx1) {
                val tile = TileDescriptor(layer, tx, ty, zoomLevel)
                // Without a cacheRoot, offline mode skips every tile.
                if (offline && tile.getExistingFile(cacheRoot ?: continue) == null) continue
                // Failed tiles are not requested again. A tile without a bitmap yet is skipped, so
                // the background shows there.
                val cached = if (failedTiles.contains(tile.url)) null else provider.createRequest(context, tile)
                val bmp = cached?.getBitmap() ?: continue
                if (bmp.isRecycled) continue
                // Tile positions are relative to the top-left of the visible world rectangle.
                val x = (tx * tileSize - left).toFloat()
                val y = (ty * tileSize - top).toFloat()
                tileRect.set(x, y, x + tileSize, y + tileSize)
                c.drawBitmap(bmp, null, tileRect, tilePaint)
            }
        }
        c.restore()
    }

    private fun drawMap(c: Canvas, w: Int, h: Int, scale: Float, excluded: List<Class<*>>? = null) {
        // Drawing order: background, base tiles, tiled overlay, ground overlays, view overlays.
        // Layers are excluded by their exact class.
        c.drawColor(backgroundColor)
        tiledMapLayer?.let { drawTiles(c, it, w, h, scale) }
        tiledOverlay?.let { drawTiles(c, it, w, h, scale) }
        synchronized(mapOverlays) {
            for (l in mapOverlays) if (excluded?.contains(l.javaClass) != true) l.draw(c, this, MapLayer.DrawTarget.MapView, null)
        }
        synchronized(viewOverlays) {
            for (l in viewOverlays) if (excluded?.contains(l.javaClass) != true) l.draw(c, this, MapLayer.DrawTarget.MapView, null)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!doDraw) return
        // The rounded clip path is rebuilt on every draw.
        if (roundedCornersRadius > 0f) {
            val path = android.graphics.Path()
            clipRect.set(0f, 0f, width.toFloat(), height.toFloat())
            path.addRoundRect(clipRect, roundedCornersRadius, roundedCornersRadius, android.graphics.Path.Direction.CW)
            canvas.clipPath(path)
        }
        drawMap(canvas, width, height, pinchScale)
    }

    /**
     * Draw the current map (tiles and overlays) onto the given bitmap.
     */
    override fun drawOnBitmap(bitmap: Bitmap, w: Int, h: Int, scale: Float, excludedLayerClasses: List<Class<*>>?) {
        // A scale of 0 or less is drawn as 1. The bitmap shows the current centre and zoom.
        drawMap(Canvas(bitmap), w, h, if (scale > 0f) scale else 1f, excludedLayerClasses)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val td = touchDetector
        // touchDetector exists only after onSizeChanged; until then, scaleDetector handles
        // pinches.
        if (td != null) td.onTouchEvent(event) else scaleDetector.onTouchEvent(event)
        // Read before it is cleared, so the UP that ends a pinch is also kept from
        // gestureDetector.
        val afterPinch = pinching
        // a pinch's gesture lasts until the last finger is up
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) pinching = false
        // isInProgress reflects only scaleDetector, which gets no events once touchDetector
        // exists.
        if (!afterPinch && !scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recreated with the new size on every size change.
        touchDetector = TouchGestureDetector(context, pinchListener, w, h)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Detaching stops pending tile requests, and attaching resumes them.
        tileProvider?.stopPendingRequests(true)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        tileProvider?.stopPendingRequests(false)
    }

    companion object {
        private const val TILE_CACHE_SIZE = 48
        private const val DEFAULT_MAX_ZOOM = 19

        /** The view edges in the order they are tried: top, bottom, left, right. */
        private val EDGES = intArrayOf(GeoUtils.TOP, GeoUtils.BOTTOM, GeoUtils.LEFT, GeoUtils.RIGHT)
    }

    // ---- animations (the waypoint details' animated map) -----------------------------------------

    private var animator: android.animation.ValueAnimator? = null

    /** Runs the zoom and centre animations of [list] on this view until the longest one has ended. */
    fun startAnimation(list: MapLayerList) {
        // A running animation is cancelled. The duration is the longest layer's durationMs, or 0
        // for an empty list.
        animator?.cancel()
        list.attachMapView(this)
        val duration = list.layers.maxOfOrNull { it.durationMs } ?: 0L
        animator = android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            addUpdateListener {
                // Each frame passes the elapsed play time to the list and redraws.
                list.notifyTime(it.currentPlayTime)
                invalidate()
            }
            start()
        }
    }

    /** The centre of the map, written into [reuse]. */
    fun readMapCenter(reuse: AGeoPoint): AGeoPoint = getMapCenter(reuse)

    /**
     * Only getMetersPerPixel and getBaseScale use this value.
     */
    fun setBaseScale(scale: Float) {
        baseScale = scale
        invalidate()
    }

}
