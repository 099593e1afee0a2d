/*
 * Draws one or more routes on a TiledMapView, and a marker linked by a dashed line to the current
 * location. Each route keeps its geo points plus TrackPointCache objects whose pickLevel returns
 * the points to use at the current zoom. Routes come from addRoute with a raw point list, or from
 * loadRoutes, which reads route and contour points from RouteDatabase by id and colors each route
 * by its position. The routes list is the shared state, and most readers and writers lock on it.
 * Hit tests rely on the viewBox and lastMapView left by the latest onDraw, so touches only
 * register after a first draw.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import app.db.RouteDatabase
import app.route.FloatPoint
import app.util.AppLog
import app.util.ColorUtils2
import app.util.PathGeometry
import app.util.TrackPointCache

import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.DashPathEffectFactory

import com.miberen.mapapp.R.color as BaseColors
import com.miberen.mapapp.R.dimen as BaseDimens
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults

import kotlin.math.min

class P2PRouteOverlay(ctx: Context, color: Int, strokeWidth: Float,
                      trackIconStart: WaypointIconFactory.TrackIconType = WaypointIconFactory.TrackIconType.TrackStart,
                      trackIconEnd: WaypointIconFactory.TrackIconType = WaypointIconFactory.TrackIconType.TrackEnd) : MapLayer(),
    TrackPointCache.LoadCallback {

    companion object {
        // Creates an overlay using the route style stored in the default preferences.
        fun create(ctx: Context): P2PRouteOverlay {
            // Color and line width come from the default preferences; the start and end icons keep
            // their default types.
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val msd = MapStyleDefaults.getOrCreate(ctx)
            val color = msd.getIntPref(prefs, "pref_route_style_color")
            val strokeWidth = MapStyleDefaults.getRouteLineWidth(ctx, prefs)
            return P2PRouteOverlay(ctx, color, strokeWidth)
        }
    }

    /**
     * Only the application context is kept; loadRoutes uses it later to open RouteDatabase.
     */
    private val appContext = ctx.applicationContext

    /**
     * Shared by all routes: drawRouteFill and drawRouteStroke set its color to each route's color
     * before drawing, so after a frame it holds the last drawn route's color.
     */
    private val linePaint = Paint()
    /**
     * Fills vertex dots and the marker circle; its color is the complement of routeColors[0]
     * (alpha argument 174), set in init and again in setRouteColor.
     */
    private val pointPaint = Paint()

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(BaseDimens.labelTextSize)
        setColor(ContextCompat.getColor(ctx, BaseColors.labelText))
        textAlign = Paint.Align.CENTER
    }
    private val connectorPaint = Paint()

    /**
     * The marker fields are set together by setMarkerPoint; radius and offset are derived from the
     * label's measured text size.
     */
    private var markerPoint: AGeoPoint? = null
    private var markerLabel: String? = null
    private var markerRadius = 0
    private var labelOffset = 0

    private val textBounds = Rect()

    private var currentLocation: Location? = null

    /**
     * Both values are derived in updatePointSize and are never set directly.
     */
    private var pointRadius = 0f
    private var minPointSpacing = 0f
    private val minPointRadius = ctx.resources.getDimension(DimenRes.minPointRadius)

    /**
     * Refilled with the visible area at the start of each onDraw; hitTest reuses it, so touch
     * tests see the bounds of the last frame.
     */
    private val viewBox = BBox84()
    /**
     * Assigned at the end of onDraw; while it is null, hitTest returns false.
     */
    private var lastMapView: TiledMapView? = null

    private val segmentRenderer = PathGeometry()
    private var showStartMarker = true
    private var showEndMarker = true

    /**
     * One entry per displayed route; color holds a resolved color int, not an index into
     * routeColors.
     */
    private class RouteData(var color: Int) {
        var routeId: Long = 0L
        var points: List<AGeoPoint>? = null
        var pointCount: Int = 0
        var fillPoints: List<AGeoPoint>? = null
        var bounds: BBox84? = null
        var vertexData: TrackPointCache? = null
        var fillData: TrackPointCache? = null
        var visible: Boolean = true
    }

    /**
     * Also serves as the lock object for every synchronized block in this class.
     */
    private val routes = ArrayList<RouteData>()

    /**
     * Reused as projection targets in every draw call, so no FloatPoint is allocated per point;
     * their contents only hold until the next projectPoint.
     */
    private val scratchPoint = FloatPoint()
    private val scratchPoint2 = FloatPoint()
    private val connectorPath = Path()
    private val lastDrawnPoint = FloatPoint()
    private val startIcon: WaypointIconFactory.MapIcon
    private val endIcon: WaypointIconFactory.MapIcon

    init {
        val iconFactory = WaypointIconFactory(ctx)
        // getIcon results are force-unwrapped, so a null icon makes the constructor throw
        // NullPointerException.
        startIcon = iconFactory.getIcon(trackIconStart)!!
        endIcon = iconFactory.getIcon(trackIconEnd)!!
    }

    private var collectPoints = false
    private val pendingPoints = ArrayList<FloatPoint>()

    /**
     * Resource colors with slot 0 replaced by the constructor color, so the first route in
     * loadRoutes and the route from addRoute always use that color.
     */
    private val routeColors = ctx.resources.getIntArray(ArrayResIds.routeColors).also {
        it[0] = color
    }

    private val touchEnabled = true
    /**
     * touchedRouteId keeps the last route hit on ACTION_DOWN; it is not cleared when the drag
     * ends.
     */
    private var dragging = false
    private var touchedRouteId = -1L

    private val hitRect = RectF()
    private val hitPoint = FloatPoint()
    private val hitSlop = ctx.resources.getDimension(BaseDimens.touchSlop)

    init {
        linePaint.apply {
            isAntiAlias = true
            setColor(routeColors[0])
            style = Paint.Style.STROKE
            setStrokeWidth(strokeWidth)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            val res = ctx.resources
            // The shadow layer makes every route line and preview line cast a shadow with the
            // configured radius, offsets and color.
            setShadowLayer(res.getDimension(DimenRes.shadowRadius), res.getDimension(DimenRes.shadowDx),
                res.getDimension(DimenRes.shadowDy), ContextCompat.getColor(ctx, BaseColors.shadow))
        }

        pointPaint.apply {
            setColor(ColorUtils2.complementaryColor(routeColors[0], 174))
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        connectorPaint.apply {
            setColor(ContextCompat.getColor(ctx, ColorIds.connectorLine))
            isAntiAlias = true
            setPathEffect(DashPathEffectFactory.create(ctx.resources.getDimension(DimenRes.dashLength)))
        }

        // Dot radius and spacing follow the stroke width passed to the constructor.
        updatePointSize(strokeWidth)
        zIndex = 202
    }

    /**
     * Returns the 1-based position of the point in the first route whose list contains it, using
     * AGeoPoint equality; for example the third point gives "3", and a point in no route gives
     * "?".
     */
    private fun findPointLabel(point: AGeoPoint): String {
        synchronized(routes) {
            for (route in routes) {
                val pts = route.points ?: continue
                val index = pts.indexOf(point)
                if (index != -1) {
                    return (index + 1).toString()
                }
            }
        }
        return "?"
    }

    /**
     * Wraps the route index, so with 4 colors route 5 gets routeColors[1].
     */
    private fun colorAt(index: Int): Int = routeColors[index % routeColors.size]

    /**
     * Keys are built through MapLayer.makeKey, so saveState and restoreState derive the same key
     * from the same base key.
     */
    private fun routeIdKey(baseKey: String): String = super.makeKey(baseKey, "routeId")

    private fun pointKey(baseKey: String): String = super.makeKey(baseKey, "cPoint")

    // Checks whether the screen position x/y lies within hitSlop of the projected point.
    private fun hitTest(point: AGeoPoint, x: Float, y: Float): Boolean {
        // Points outside the last visible box are rejected before projecting. The hit zone is a
        // square of side 2*hitSlop around the projected point; with hitSlop 24 and a point at
        // (100,200), a touch at (120,210) hits.
        if (!viewBox.containsGeoPoint(point)) return false
        val mapView = lastMapView ?: return false
        mapView.projectPoint(point, hitPoint)
        hitRect.set(hitPoint.x, hitPoint.y, hitPoint.x, hitPoint.y)
        hitRect.inset(-hitSlop, -hitSlop)
        return hitRect.contains(x, y)
    }

    private fun updatePointSize(strokeWidth: Float) {
        // Example: strokeWidth 10 gives a radius of 9.5 unless minPointRadius is larger, and a
        // spacing of 19 px between dots.
        pointRadius = Math.max(minPointRadius, strokeWidth * 0.95f)
        minPointSpacing = pointRadius * 2
    }

    private fun drawCurrentPosition(canvas: Canvas, mapView: TiledMapView) {
        val cPoint = markerPoint ?: return
        val cLoc = currentLocation
        if (cLoc != null) {
            // The connector is drawn only when both a marker and a current location exist and
            // zoomToBox reports success with the two screen positions in scratchPoint and
            // scratchPoint2.
            if (mapView.zoomToBox(cLoc.latitude, cLoc.longitude, cPoint.latitude, cPoint.longitude, scratchPoint, scratchPoint2, true)) {
                connectorPath.reset()
                connectorPath.moveTo(scratchPoint.x, scratchPoint.y)
                connectorPath.lineTo(scratchPoint2.x, scratchPoint2.y)
                canvas.drawPath(connectorPath, connectorPaint)
            }
        }
        markerPoint?.let { point ->
            if (viewBox.containsGeoPoint(point)) {
                val old = linePaint.style
                linePaint.style = Paint.Style.FILL
                mapView.projectPoint(point, scratchPoint)
                // The circle is drawn with pointPaint, and the label is shifted down by half its
                // text height so it sits near the circle's center; labelPaint already centers it
                // horizontally.
                canvas.drawCircle(scratchPoint.x, scratchPoint.y, markerRadius + minPointRadius, pointPaint)
                markerLabel?.let { label ->
                    canvas.drawText(label, scratchPoint.x, scratchPoint.y + labelOffset, labelPaint)
                }
                linePaint.style = old
            }
        }
    }

    private fun drawTrackIcon(canvas: Canvas, mapView: TiledMapView, box: BBox84, point: AGeoPoint, icon: WaypointIconFactory.MapIcon) {
        // Icons are only projected and drawn when their point lies inside the given box.
        if (box.containsGeoPoint(point)) {
            mapView.projectPoint(point, scratchPoint)
            icon.draw(canvas, scratchPoint.x, scratchPoint.y)
        }
    }

    private fun drawRouteVertices(canvas: Canvas, mapView: TiledMapView, route: RouteData, box: BBox84) {
        // Nothing is drawn until the vertex cache has finished loading; the points come from the
        // cache level picked for the current zoom and scale.
        val cache = route.vertexData ?: return
        if (!cache.finished) return

        val points = cache.pickLevel(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        val lastIndex = points.size - 1

        if (collectPoints) {
            pendingPoints.clear()
        }

        // Points closer than minPointSpacing to the last drawn one are skipped.
        var lastValid = false
        for ((index, point) in points.withIndex()) {
            // Off-screen points are skipped without resetting lastValid, so spacing is still
            // measured against the last visible dot.
            if (!box.containsGeoPoint(point)) continue

            mapView.projectPoint(point, scratchPoint)
            if (!lastValid || segmentRenderer.distanceBetween(lastDrawnPoint, scratchPoint) > minPointSpacing) {
                if (collectPoints && index != lastIndex) {
                    pendingPoints.add(FloatPoint(scratchPoint))
                } else {
                    canvas.drawCircle(scratchPoint.x, scratchPoint.y, pointRadius, pointPaint)
                }
                // Distance is measured from the last dot actually drawn, not from the previous
                // point; with a spacing of 19, a point 12 px past the last dot is skipped, and the
                // next is compared with that same dot.
                lastDrawnPoint.setFrom(scratchPoint)
                lastValid = true
            }
        }

        if (collectPoints) {
            var i = 0
            while (i < pendingPoints.size - 1) {
                segmentRenderer.bearingBetween(pendingPoints[i], pendingPoints[i + 1])
                i++
            }
        }

        // Start and end icons use the first and last point of the picked level, not of the full
        // route list.
        if (showStartMarker) {
            val startPt = points.first()
            if (box.containsGeoPoint(startPt)) {
                drawTrackIcon(canvas, mapView, box, startPt, startIcon)
            }
        }

        if (showEndMarker) {
            val endPt = points.last()
            if (box.containsGeoPoint(endPt)) {
                drawTrackIcon(canvas, mapView, box, endPt, endIcon)
            }
        }
    }

    private fun drawRouteFill(canvas: Canvas, mapView: TiledMapView, route: RouteData, box: BBox84): Boolean {
        // Returns true only when a finished fill cache exists, in which case onDraw skips the
        // stroke; while the contour points are still loading it returns false and the plain
        // polyline is drawn instead.
        val cache = route.fillData ?: return false
        if (!cache.finished) return false
        linePaint.color = route.color
        val points = cache.pickLevel(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        segmentRenderer.drawSegments(canvas, mapView, box, points, linePaint, null)
        return true
    }

    private fun drawRouteStroke(canvas: Canvas, mapView: TiledMapView, route: RouteData, box: BBox84) {
        // Draws the route line from the vertex cache, and only once that cache has finished
        // loading.
        val cache = route.vertexData ?: return
        if (!cache.finished) return
        linePaint.color = route.color
        val points = cache.pickLevel(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        segmentRenderer.drawPolyline(canvas, mapView, box, points, linePaint, null)
    }

    fun indexOfRoute(routeId: Long): Int {
        synchronized(routes) {
            for (route in routes) {
                if (route.routeId == routeId) return route.color
            }
        }
        return -1
    }

    /**
     * Copies the ids under the lock, so callers can iterate without holding it; the order is the
     * order routes were loaded.
     */
    fun getRouteIds(): List<Long> {
        val result = ArrayList<Long>()
        synchronized(routes) {
            for (route in routes) {
                result.add(route.routeId)
            }
        }
        return result
    }

    /**
     * An id that matches no route gives false.
     */
    fun isRouteVisible(routeId: Long): Boolean {
        synchronized(routes) {
            for (route in routes) {
                if (route.routeId == routeId) return route.visible
            }
        }
        return false
    }

    fun handleRouteTouch(event: MotionEvent): Boolean {
        if (!visible) return false
        if (!touchEnabled) return false
        if (routes.isEmpty()) return false
        // ACTION_DOWN tests the first and then the last point of each finished route in list
        // order; the first hit starts a drag, records the route id and consumes the event. MOVE is
        // consumed only while dragging, UP ends the drag and is consumed if one was active, and
        // any other action returns false.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                for (route in routes) {
                    val cache = route.vertexData ?: continue
                    if (!cache.finished) continue
                    val firstPt = cache.firstPoint
                    if (firstPt != null) {
                        dragging = hitTest(firstPt, event.x, event.y)
                        if (dragging) {
                            touchedRouteId = route.routeId
                            return true
                        }
                    }
                    val lastPt = cache.lastPoint
                    if (lastPt != null) {
                        dragging = hitTest(lastPt, event.x, event.y)
                        if (dragging) {
                            touchedRouteId = route.routeId
                            return true
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> return dragging
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    return true
                }
            }
        }
        return false
    }

    @Synchronized
    fun removeRoutes(ids: List<Long>?) {
        // A null or empty list leaves the routes unchanged; matching uses List.contains, so the
        // cost grows with routes times ids.
        if (ids.isNullOrEmpty()) return
        synchronized(routes) {
            val toRemove = HashSet<RouteData>()
            for (route in routes) {
                if (ids.contains(route.routeId)) {
                    toRemove.add(route)
                }
            }
            routes.removeAll(toRemove)
        }
    }

    fun setShowEndMarker(showEndMarker: Boolean) {
        this.showEndMarker = showEndMarker
    }

    fun setShowStartMarker(showStartMarker: Boolean) {
        this.showStartMarker = showStartMarker
    }

    fun setMarkerPoint(p: AGeoPoint?) {
        markerPoint = p
        // A null point clears the point and label, but the previous radius and offset stay.
        markerLabel = p?.let { findPointLabel(it) }
        markerLabel?.let { text ->
            labelPaint.getTextBounds(text, 0, text.length, textBounds)
            // Example: a label 20 px wide and 14 px tall gives labelOffset 7 and markerRadius 10.
            labelOffset = textBounds.height() shr 1
            markerRadius = Math.max(textBounds.width() shr 1, labelOffset)
        }
    }

    fun setLineWidth(strokeWidth: Float) {
        // Changes only the line width; pointRadius and minPointSpacing keep their constructor
        // values.
        linePaint.strokeWidth = strokeWidth
    }

    fun setCurrentLocation(loc: Location) {
        currentLocation = loc
    }

    /**
     * Replaces all current routes with one route of id -1 in routeColors[0], without fill. An
     * empty list gives no bounds and no cache, so nothing is drawn and null is returned; otherwise
     * drawing waits until the cache reports finished.
     */
    fun addRoute(routePoints: List<AGeoPoint>): BBox84? {
        synchronized(routes) {
            routes.clear()
            val rd = RouteData(routeColors[0])
            rd.routeId = -1L
            rd.points = routePoints
            rd.pointCount = routePoints.size
            rd.fillPoints = null
            rd.bounds = if (rd.pointCount > 0) BBox84.fromPoints(routePoints) else null
            val vertexCache = if (rd.pointCount > 0) TrackPointCache().also {
                it.loadPoints(routePoints, this)
            } else null
            rd.vertexData = vertexCache
            routes.add(rd)
            return rd.bounds
        }
    }

    fun setRouteColor(index: Int, color: Int) {
        // Out-of-range indices are ignored. Only index 0 updates the live first route and both
        // paints; other indices affect only routes later built by loadRoutes through colorAt.
        if (index < 0 || index >= routeColors.size) return
        routeColors[index] = color
        if (index == 0) {
            if (routes.isNotEmpty()) {
                routes[0].color = color
            }
            linePaint.color = color
            pointPaint.color = ColorUtils2.complementaryColor(color, 174)
        }
    }

    fun setRouteVisible(routeId: Long, visible: Boolean) {
        synchronized(routes) {
            // Every route with the id is updated; an unknown id changes nothing.
            for (route in routes) {
                if (route.routeId == routeId) {
                    route.visible = visible
                }
            }
        }
    }

    fun loadRoutes(ls: LongArray?): BBox84? {
        // A null or empty array returns null and keeps the current routes. Otherwise the routes
        // are rebuilt in array order, each colored by its position.
        if (ls == null || ls.isEmpty()) return null
        var totalBounds: BBox84? = null
        synchronized(routes) {
            routes.clear()
            val db = RouteDatabase.getOrCreate(appContext)
            for ((i, id) in ls.withIndex()) {
                val rd = RouteData(colorAt(i))
                rd.routeId = id
                val points = db.getRoutePoints(id)
                rd.points = points
                rd.pointCount = points?.size ?: 0
                val fillPoints = db.getContourPoints(id)
                rd.fillPoints = fillPoints
                rd.bounds = points?.let { BBox84.fromPoints(it) }

                // The vertex cache is built only for a non-empty point list, but the fill cache is
                // built whenever the contour list is non-null, even if it is empty.
                rd.vertexData = if (rd.pointCount > 0 && rd.points != null)
                    TrackPointCache().also {
                        it.loadPoints(rd.points!!, this)
                    } else null

                rd.fillData = if (rd.fillPoints != null)
                    TrackPointCache().also {
                        it.loadPoints(rd.fillPoints!!, this)
                    } else null

                routes.add(rd)
                // totalBounds starts from the first non-null route bounds, and later bounds are
                // merged into it with union.
                if (totalBounds == null) {
                    totalBounds = rd.bounds
                } else {
                    totalBounds!!.union(rd.bounds)
                }
            }
        }
        return totalBounds
    }

    override fun onLoaded(pdg: TrackPointCache) {
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // Routes are drawn in list order, so later routes lie on top. The marker and connector
        // come last, above all routes, and lastMapView is updated after drawing for use by
        // hitTest.
        if (routes.isEmpty()) return
        mapView.getVisibleBoundingBox(viewBox)
        AppLog.logDebug("P2PRouteOverlay onOverlayDraw; $matrix")
        synchronized(routes) {
            for (route in routes) {
                if (!route.visible) continue
                if (!drawRouteFill(canvas, mapView, route, viewBox)) {
                    drawRouteStroke(canvas, mapView, route, viewBox)
                }
                drawRouteVertices(canvas, mapView, route, viewBox)
            }
        }
        drawCurrentPosition(canvas, mapView)
        lastMapView = mapView
    }

    // Draws a small sample route as preview of the current style.
    override fun drawOverlay(canvas: Canvas) {
        val viewW = canvas.width
        val viewH = canvas.height
        // Example on a 400x200 canvas: pad is 12.5 and arrow is 50, so the line runs from
        // (12.5,187.5) to (150,50) to (250,150) to (387.5,12.5), with dots at the two inner
        // corners.
        val pad = min(viewW / 2f, viewH / 2f) / 8f
        val arrow = min(viewW, viewH) / 4f
        val midX = viewW / 2f
        val midY = viewH / 2f
        // The color is restored afterward because linePaint is shared with onDraw.
        val oldColor = linePaint.color
        linePaint.color = routeColors[0]
        canvas.drawLine(pad, viewH - pad, midX - arrow, midY - arrow, linePaint)
        canvas.drawLine(midX - arrow, midY - arrow, midX + arrow, midY + arrow, linePaint)
        canvas.drawLine(midX + arrow, midY + arrow, viewW - pad, pad, linePaint)
        canvas.drawCircle(midX - arrow, midY - arrow, pointRadius, pointPaint)
        canvas.drawCircle(midX + arrow, midY + arrow, pointRadius, pointPaint)
        linePaint.color = oldColor
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        // Routes are rebuilt from the database by their saved ids, not from saved points. They are
        // restored before the marker because setMarkerPoint searches the routes for its label.
        val keyRouteId = routeIdKey(key)
        if (savedInstanceState.containsKey(keyRouteId)) {
            val ls = savedInstanceState.getLongArray(keyRouteId)
            if (ls != null && ls.isNotEmpty()) {
                loadRoutes(ls)
            }
        }
        val keyPointId = pointKey(key)
        if (savedInstanceState.containsKey(keyPointId)) {
            val point = savedInstanceState.getParcelable<AGeoPoint>(keyPointId)
            if (point != null) {
                setMarkerPoint(point)
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        // Ids are saved in list order, so restored routes get the same colors from colorAt.
        val ls = getRouteIds()
        if (ls.isNotEmpty()) {
            outState.putLongArray(routeIdKey(key), ls.toLongArray())
        }
        markerPoint?.let { point ->
            outState.putParcelable(pointKey(key), point)
        }
    }

    val routeCount: Int
        get() {
            // Reads the size without taking the routes lock.
            return routes.size
        }

    val selectedRouteId: Long
        get() {
            // Returns -1 until some route's end point has been hit, and afterwards the last route
            // hit.
            return touchedRouteId
        }
}
