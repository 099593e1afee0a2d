/*
 * Draws an editable route of geographic points on a tiled map and turns taps and drags into
 * undoable edits. Edits are wrapped in inner RouteCommand subclasses and run through an UndoStack.
 * The commands change routePoints, keep routeLength in step where the length changes, and refresh
 * the map through the MapViewProvider. onDraw paints the route lines, an optional pending polyline
 * loaded by TrackPointCache, and numbered point labels. Selection state (selectedPoint,
 * selectedIndex) and drag state (start and offset) are shared between the touch handlers and the
 * drawing code, which shifts the dragged node by the current offset.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.route.GeoPoint
import app.route.FloatPoint as Point2
import app.route.Vector2
import app.util.BaseTask
import app.util.GeoDistance
import app.util.GeoUtils
import app.util.PathGeometry
import app.util.Task2
import app.util.TrackPointCache
import app.util.UndoStack
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.LabelRenderer
import com.miberen.mapapp.ui.TextLabel
import draw.HitResult
import draw.PointRenderer
import photogrid.SpanCalculator
import java.util.Collections
import kotlin.math.min
import com.miberen.mapapp.R.dimen as DimenRes

/**
 * When editable is false, onTap, onDragStart and onTouchDrag return false without changing
 * anything, while drawing works as usual. The overlay is a TrackPointCache.LoadCallback so it
 * hears when pending points finish loading.
 */
class RouteEditOverlay(ctx: Context, color: Int, strokeWidth: Float, view: ImageView?, private val editable: Boolean) : SpotOverlay(ctx, view), TrackPointCache.LoadCallback {

    private val linePaint: Paint
    private val shadowPaint: Paint
    private val markerDrawer: PointRenderer
    private val routePaint: Paint
    private val selectedPaint: Paint
    private val labelPaint: TextPaint

    private val routeOverlay = PathGeometry()
    private val labelColor: Int

    /**
     * Ordered route nodes; list order is drawing order and label numbering. setRoute, the reverse
     * command and the clear command's restore lock on this list, while the other edits change it
     * without locking.
     */
    val routePoints = ArrayList<AGeoPoint>()

    private var routeId = -1L

    /**
     * The scratch points below are reused by every draw and hit test, so their contents are valid
     * only until the next projection into them.
     */
    private val screenPoint = Point2(0f, 0f)

    private val geoPoint = AGeoPoint(0.0, 0.0)

    /**
     * Index of the node being dragged, or -1 when no drag is active; drawing shifts only this node
     * by dragOffsetX/Y.
     */
    private var selectedIndex = -1

    private val segmentHelper = SpanCalculator()

    private val tempPoint = Point2(0f, 0f)
    private val boundsScratch = BBox84()

    /**
     * Cleared when pending points finish loading, so the pending polyline replaces the route
     * lines; set again when pending points are dropped.
     */
    private var routeVisible = true

    private val segmentVisibilityTester = GeoUtils()
    private val pendingRequest = TrackPointCache()

    private val distanceCalculator = GeoDistance()

    /**
     * Remembered by onDraw so onLoaded, which gets no map view, can refresh it.
     */
    private var currentMapView: TiledMapView? = null
    private val prevScreenPoint = Point2(0f, 0f)

    private val arrowHeadPoint = Vector2()
    private val arrowTailPoint = Vector2()
    private val offsetScreenPoint = Point2(0f, 0f)
    private val labelOffset = Point2(0f, 0f)
    private val labelTextSize: Float
    private val handleRadius: Float
    private val labelPadding: Float
    private val touchSlop: Int

    private val activeColor: Int
    private val inactiveColor: Int

    private val undoManager: UndoStack
    /**
     * Labels are cached by route index, not by point, so after an insert or delete a cached label
     * is reused for whatever point now sits at that index; getMarker resets its text and shape on
     * each call.
     */
    private val markerCache = HashMap<Int, TextLabel>()

    init {
        linePaint = Paint().apply {
            this.color = color
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
        }

        // Copies linePaint's stroke settings but is 2 pixels wider and drawn first, so it shows as
        // a 1-pixel edge on each side of the line.
        shadowPaint = Paint(linePaint).apply {
            this.color = Color.parseColor("#88000000")
            this.strokeWidth = strokeWidth + 2
        }

        markerDrawer = PointRenderer(ctx)

        routePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.pointStrokeWidth)
            val c = ContextCompat.getColor(ctx, AppResources2.ColorRes.routePoint)
            this.color = c
        }

        // Starts from routePaint's settings; drawPoints switches between the two as the label
        // border for selected and unselected points.
        selectedPaint = Paint(routePaint).apply {
            this.strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.selectedStrokeWidth)
            this.color = Color.WHITE
        }

        labelPaint = TextPaint().apply {
            textSize = ctx.resources.getDimension(AppResources2.DimenRes.labelTextSize)
            isAntiAlias = true
        }
        labelColor = Color.parseColor("#88505BDA")
        context = ctx.applicationContext

        val res = ctx.resources
        activeColor = ContextCompat.getColor(ctx, AppResources2.ColorRes.active)
        inactiveColor = ContextCompat.getColor(ctx, AppResources2.ColorRes.inactive)
        // labelMaxWidth is the pixel width handed to TextUtils.ellipsize in labelFor.
        labelPadding = res.getDimension(DimenRes.labelMaxWidth)
        handleRadius = res.getDimension(AppResources2.DimenRes.selectedStrokeWidth)
        labelTextSize = res.getDimension(AppResources2.DimenRes.labelTextSize)
        touchSlop = res.getDimensionPixelSize(DimenRes.touchSlop)
        undoManager = UndoStack(ctx.getString(ResourceIds2.undo), ctx.getString(ResourceIds2.redo))

        zIndex = 901
    }

    val pointCount: Int
        get() = routePoints.size

    /**
     * Point that new taps insert after and that drawPoints shows in bold; it can be a point no
     * longer in routePoints, which hasSelectedPoint checks.
     */
    private var selectedPoint: AGeoPoint? = null

    /**
     * Whole-pixel screen position where the current drag started; set by findHitPoint.
     */
    private var dragStartX = 0

    private var dragStartY = 0

    /**
     * Pixel offset of the finger from the drag start; added to the dragged node while drawing and
     * when committing the move.
     */
    private var dragOffsetX = 0

    private var dragOffsetY = 0

    private var mapViewProvider: MapViewProvider? = null

    /**
     * Draws each segment whose geographic extent meets bbox, shadow first and line on top. The
     * first loop pass pairs the first point with itself, giving a zero-length segment. Endpoints
     * at selectedIndex get the drag offset, so the lines follow the finger.
     */
    private fun drawRouteLines(c: Canvas, mapView: TiledMapView, bbox: BBox84, m: Matrix?) {
        // Fewer than two points form no segment, so nothing is drawn.
        if (routePoints.size >= 2) {
            var prevRp = routePoints.first()
            projectPoint(mapView, prevRp, m, prevScreenPoint)
            if (selectedIndex == 0) {
                prevScreenPoint.x = prevScreenPoint.x + dragOffsetX
                prevScreenPoint.y = prevScreenPoint.y + dragOffsetY
            }

            // once a segment was skipped, the start of each following visible segment is projected again
            var prevVis = true
            for ((idx, rp) in routePoints.withIndex()) {
                if (segmentVisibilityTester.segmentIntersectsBBox(prevRp, rp, bbox)) {
                    if (!prevVis) {
                        projectPoint(mapView, prevRp, m, prevScreenPoint)
                    }
                    projectPoint(mapView, rp, m, tempPoint) // the node
                    if (idx == selectedIndex) {
                        tempPoint.x = tempPoint.x + dragOffsetX
                        tempPoint.y = tempPoint.y + dragOffsetY
                    }

                    c.drawLine(prevScreenPoint.x, prevScreenPoint.y, tempPoint.x, tempPoint.y, shadowPaint)
                    c.drawLine(prevScreenPoint.x, prevScreenPoint.y, tempPoint.x, tempPoint.y, linePaint)

                    // The end of this segment becomes the start of the next, saving one projection
                    // per visible segment.
                    prevScreenPoint.x = tempPoint.x
                    prevScreenPoint.y = tempPoint.y
                } else {
                    prevVis = false
                }

                prevRp = rp
            }
        }
    }

    /**
     * @param c             Canvas
     * @param mapView       a TiledMapView
     * @param matrix        a Transformation matrix
     */
    private fun drawPoints(c: Canvas, mapView: TiledMapView, matrix: Matrix?) {
        // Every node gets a marker; nodes other than the dragged one also get a numbered label
        // placed away from their neighbouring segments. The dragged node gets a selected marker at
        // its offset position and no label.
        val size = routePoints.size
        if (size >= 1) {
            var prevPoint: Point2? = null
            for (idx in 0 until size) {
                val rp = routePoints[idx]
                projectPoint(mapView, rp, matrix, screenPoint)
                val labelDrawable = getMarker(rp, idx)
                if (idx == selectedIndex) {
                    markerDrawer.draw(c, screenPoint.x + dragOffsetX, screenPoint.y + dragOffsetY, true)
                } else {
                    /* check if the point is a selected point */
                    val isSelected = selectedPoint != null && selectedPoint == rp
                    if (isSelected) {
                        labelDrawable.paint.typeface = Typeface.DEFAULT_BOLD
                        labelDrawable.setBorderPaint(selectedPaint)
                    } else {
                        labelDrawable.paint.typeface = Typeface.DEFAULT
                        labelDrawable.setBorderPaint(routePaint)
                    }
                    markerDrawer.draw(c, screenPoint.x, screenPoint.y, isSelected)

                    // hasNext is false for the last node, so calculateSpan gets null for the
                    // following neighbour; the first node likewise gets null for the previous one
                    // because prevPoint is still null.
                    val hasNext = size > 1 && idx < size - 1
                    if(hasNext) {
                        val offP = routePoints[idx + 1]
                        mapView.projectPoint(offP, offsetScreenPoint)
                        arrowTailPoint.set(offsetScreenPoint.x, offsetScreenPoint.y)
                    }
                    val p = prevPoint
                    val a = (if (p != null) arrowHeadPoint.set(p.x, p.y) else null)
                    // calculateSpan returns a position code that positionLabel turns into the
                    // offset stored in labelOffset.
                    positionLabel(segmentHelper.calculateSpan(
                        screenPoint,
                        a,
                        if (hasNext) arrowTailPoint else null),
                        labelDrawable,
                        labelOffset)


                    labelDrawable.draw(
                        c,
                        screenPoint.x + labelOffset.x,
                        screenPoint.y + labelOffset.y, 0f)
                }

                // prevPoint is allocated once and then overwritten, holding the previous node's
                // screen position without drag offset.
                if (null == prevPoint) {
                    prevPoint = Point2(0f, 0f)
                }
                prevPoint.setFrom(screenPoint)
            }
        }
    }

    fun clearRoute(mapView: TiledMapView) {
        // Removes every point as an undoable command; ReplaceRouteCommand keeps a copy to restore
        // on undo.
        executeCommand(ReplaceRouteCommand(mapView))
    }

    /**
     * Deletes the selected point from the route.
     */
    fun deleteSelectedPoint(mapView: TiledMapView): Boolean {
        // A selected point that is no longer in the route, for instance after it was deleted,
        // returns false without issuing a command.
        val selected = selectedPoint ?: return false
        if (routePoints.contains(selected)) {
            val command = DeletePointCommand(mapView, selected)
            executeCommand(command)
            return true
        }
        return false
    }

    /**
     * Executes the provided command.
     */
    private fun executeCommand(command: Task2) {
        undoManager.execute(command)
    }

    /**
     * Tests if a "hit" on an touch event took place and, if yes, delivers the information necessary
     * to handle this hit event.
     */
    private fun findHitPoint(x: Float, y: Float, mapView: TiledMapView): HitResult<AGeoPoint>? {
        // Only points inside the visible bounding box are candidates; they are ordered by
        // distanceComparator relative to the tap's geographic position, and the first whose slop
        // square contains the tap wins.
        mapView.getVisibleBoundingBox(boundsScratch)
        val pointsInBBox = ArrayList<AGeoPoint>()
        for (geoPoint in routePoints) {
            if (boundsScratch.containsGeoPoint(geoPoint)) {
                pointsInBBox.add(geoPoint)
            }
        }
        mapView.screenToGeo(x, y, geoPoint)
        distanceComparator.refLatitude = geoPoint.latitude
        distanceComparator.refLongitude = geoPoint.longitude
        Collections.sort(pointsInBBox, distanceComparator)

        for (geoPoint2 in pointsInBBox) {
            mapView.projectPoint(geoPoint2, screenPoint)
            // A zero-size rect inset by minus touchSlop becomes a square of side 2 × touchSlop
            // around the point: with touchSlop 24 and the point at (100, 200) it spans x 76..124
            // and y 176..224.
            val r = RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y)
            r.inset(-touchSlop.toFloat(), -touchSlop.toFloat())
            if (r.contains(x, y)) {
                val idx = routePoints.indexOf(geoPoint2)
                // A hit also records the drag start, so onTouchDrag measures offsets from the
                // touch position rather than from the point itself.
                dragStartX = x.toInt()
                dragStartY = y.toInt()
                val oX = dragStartX
                val oY = dragStartY
                mapView.invalidate()
                return HitResult(geoPoint2).apply {
                    index = idx
                    this.x = oX
                    this.y = oY
                }
            }
        }

        return null
    }

    /**
     * @param p The point.
     * @return The label for the point at the provided index.
     */
    private fun labelFor(p: AGeoPoint, idx: Int): String {
        // Labels are numbered from 1: index 2 with the extra label Camp gives 3: Camp, cut with an
        // ellipsis at the end if wider than labelPadding pixels in labelPaint.
        val builder = StringBuilder((idx + 1).toString())


        val label = p.getExtra("label")
        if (label != null) {
            return TextUtils.ellipsize(
                builder.append(": $label").toString(),
                labelPaint, labelPadding, TextUtils.TruncateAt.END).toString()
        }


        return builder.toString()
    }

    private val distanceComparator = GeoPointSorter()

    /**
     * Computes the offset of the label from its point for the span position delivered by the segment helper.
     */
    private fun positionLabel(pos: Int, p: TextLabel, d: Point2) {
        // Code 2 moves the label up, 4 right, 8 down and 16 left, by labelTextSize plus half the
        // label's height or width along that axis. With labelTextSize 12 and text height 10, code
        // 2 gives (0, -17). Any other code falls back to below, like 8.
        val w = p.textBounds.width()
        val h = p.textBounds.height()

        val hw = w / 2f
        val hh = h / 2f

        when (pos) {
            2 -> {
                d.x = 0f
                d.y = -(labelTextSize + hh)
            }

            4 -> {
                d.x = labelTextSize + hw
                d.y = 0f
            }

            8 -> {
                d.x = 0f
                d.y = labelTextSize + hh
            }

            16 -> {
                d.x = -(labelTextSize + hw)
                d.y = 0f
            }

            else -> {
                d.x = 0f
                d.y = labelTextSize + hh
            }
        }
    }

    private fun getMarker(p: AGeoPoint, idx: Int): TextLabel {
        // A label is created on first use of an index and reused afterwards.
        val marker = markerCache[idx] ?: TextLabel(context, null, labelPaint.textSize,
            ContextCompat.getColor(context, android.R.color.white), labelColor).apply {
                backgroundStyle = LabelRenderer.BubbleShape.Circle
                cornerRadius = context.resources.getDimension(AppResources2.DimenRes.labelCornerRadius)
                markerCache[idx] = this
            }

        val label = labelFor(p, idx)
        // Text under three characters, such as 9 or 12, gets a circle; longer text such as 123 or
        // 3: Camp gets a rounded rectangle.
        marker.backgroundStyle = if (label.length < 3) LabelRenderer.BubbleShape.Circle else LabelRenderer.BubbleShape.RoundedRect
        marker.setText3(label)

        return marker
    }

    private fun recalcRouteLength() {
        // Recomputes the whole path length, unlike AddPointCommand.start which adds only the new
        // segment.
        routeLength = GeoUtils.pathLength(routePoints)
    }

    /**
     * Is called if a tap event arrives. This might result in selecting a point or adding a point to the route.
     */
    fun onTap(event: MotionEvent, mapView: TiledMapView): Boolean {
        if (!editable) return false

        // Any tap clears the drag index before hit testing.
        selectedIndex = -1
        val hitPoint = findHitPoint(event.x, event.y, mapView)

        if (hitPoint != null) {
            val currentSelected = selectedPoint
            // Tapping the point that is already selected deselects it; tapping another point
            // selects it without changing the route.
            selectedPoint = if (currentSelected != null && routePoints.indexOf(currentSelected) == hitPoint.index) {
                null
            } else {
                hitPoint.point
            }
            mapView.refresh()
        } else {
            // A tap away from every point adds a new point there, inserted after the previously
            // selected point; when screenToGeo returns null nothing is added.
            val tapPoint = mapView.screenToGeo(event.x, event.y, AGeoPoint())
            val prevSP = selectedPoint
            selectedPoint = tapPoint
            if (tapPoint != null) {
                executeCommand(AddPointCommand(mapView, tapPoint, prevSP))
            }
        }

        return true
    }

    fun canUndo(): Boolean {
        return undoManager.canUndo()
    }

    fun canRedo(): Boolean {
        return undoManager.canRedo()
    }

    fun onDragStart(startX: Float, startY: Float, mapView: TiledMapView): Boolean {

        // A drag only starts on an existing point; it selects that point, records its index for
        // the draw code and shows the spot at the touch position.
        if (editable && routePoints.isNotEmpty()) {
            val hitPoint = findHitPoint(startX, startY, mapView)

            selectedPoint = hitPoint?.point
            selectedIndex = hitPoint?.index ?: -1

            if (selectedIndex != -1) {

                setVisible2(true)
                drawSpot(mapView, dragStartX, dragStartY)

                return true
            }
        }
        return false
    }

    fun onTouchDrag(event: MotionEvent, mapView: TiledMapView): Boolean {
        if (editable && selectedIndex != -1) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> return true
                MotionEvent.ACTION_MOVE -> {
                    // Offsets are relative to the position stored by findHitPoint: start (100,
                    // 100) and finger at (130, 90) give (30, -10).
                    dragOffsetX = event.x.toInt() - dragStartX
                    dragOffsetY = event.y.toInt() - dragStartY
                    mapView.invalidate()
                    drawSpot(mapView, dragStartX + dragOffsetX, dragStartY + dragOffsetY)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // On release the node's screen position plus the offset is turned back into a
                    // geographic point that keeps the original's extras.
                    val origGeoPoint = routePoints[selectedIndex]
                    val tmpPoint = Point2(0f, 0f)
                    mapView.projectPoint(origGeoPoint, tmpPoint)
                    tmpPoint.x = tmpPoint.x + dragOffsetX
                    tmpPoint.y = tmpPoint.y + dragOffsetY

                    val newGeoPoint = mapView.screenToGeo(tmpPoint.x, tmpPoint.y, AGeoPoint())
                    if (null != newGeoPoint) {
                        newGeoPoint.copyExtrasFrom(origGeoPoint)

                        // Drag state is reset before the command runs so the refresh it triggers
                        // draws the moved node without the offset. If screenToGeo returns null the
                        // drag state stays as it was.
                        val idx = selectedIndex
                        selectedIndex = -1
                        dragStartY = 0
                        dragStartX = 0
                        dragOffsetY = 0
                        dragOffsetX = 0
                        selectedPoint = newGeoPoint
                        executeCommand(MovePointCommand(mapView, idx, newGeoPoint))
                        setVisible2(false)
                    }
                    return true
                }
            }
        }
        return false
    }

    fun undo(): Boolean {
        return undoManager.undo()
    }

    fun redo(): Boolean {
        return undoManager.redo()
    }

    fun clearAllPoints(mapView: TiledMapView) {
        executeCommand(ClearRouteCommand(mapView))
    }

    fun setMapViewProvider(mapViewProvider: MapViewProvider) {
        this.mapViewProvider = mapViewProvider
    }

    /**
     * Length from GeoUtils.pathLength, updated by setRoute and by the commands that change the
     * path.
     */
    var routeLength = 0.0
        private set

    /**
     * Called when pendingRequest finishes; hiding the route lines leaves the pending polyline
     * drawn in their place.
     */
    override fun onLoaded(pdg: TrackPointCache) {
        routeVisible = false
        currentMapView?.refresh()
    }

    /**
     * Replaces the route wholesale without an undo entry; l is stored as routeId.
     */
    fun setRoute(points: ArrayList<AGeoPoint>, l: Long) {
        synchronized(routePoints) {
            routePoints.clear()
            routePoints.addAll(points)
            routeId = l
            routeLength = GeoUtils.pathLength(points)
        }
    }

    private var hasPendingPolyline: Boolean = false
    private var pendingPoints: List<AGeoPoint>? = null

    fun setPendingPoints(points: List<AGeoPoint>?) {
        // Non-null points start a load into pendingRequest with this overlay as callback; onDraw
        // draws them only once the cache reports finished. Null drops them and shows the route
        // lines again.
        if (null != points) {
            pendingRequest.loadPoints(points, this)
            pendingPoints = points
            hasPendingPolyline = true
        } else {
            pendingPoints = null
            hasPendingPolyline = false
            routeVisible = true
        }
    }

    fun clearPendingPoints() {
        setPendingPoints(null)
    }

    /**
     * @return `true` if the selected point is part of the route. `false` if not.
     */
    fun hasSelectedPoint(): Boolean {
        val selectedPoint = selectedPoint ?: return false
        return routePoints.contains(selectedPoint)
    }

    /**
     * Adds the provided point to the route.
     */
    fun addPoint(mapView: TiledMapView, gp: AGeoPoint) {
        // Same insertion rule as a tap: after the selected point when it is in the route,
        // otherwise at the end.
        executeCommand(AddPointCommand(mapView, gp, selectedPoint))
    }

    fun canSave(): Boolean {
        // Saving is offered once the undo stack has any history.
        return undoManager.hasHistory()
    }

    interface MapViewProvider {
        fun provideMapView(): TiledMapView
    }

    override fun onDraw(c: Canvas, aMapView: TiledMapView, dt: MapLayer.DrawTarget, matrix: Matrix?) {
        currentMapView = aMapView
        // Nothing is drawn for an empty route, even with loaded pending points. The visible
        // bounding box is fetched once and shared by the route lines and the pending polyline.
        if (routePoints.isNotEmpty()) {
            val mapView = aMapView
            mapView.getVisibleBoundingBox(boundsScratch)
            if (routeVisible) {
                drawRouteLines(c, mapView, boundsScratch, matrix)
            }
            if (hasPendingPolyline && pendingRequest.finished) {
                // The detail level of the cached points is chosen from the current zoom and base
                // scale.
                val lvl = pendingRequest.pickLevel(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
                routeOverlay.drawPolyline(c, mapView, boundsScratch, lvl, linePaint, shadowPaint)
            }
            // Points are drawn last so markers and labels sit above both line layers.
            drawPoints(c, mapView, matrix)
        }
    }

    override fun drawOverlay(canvas: Canvas) {
        // Draws a preview of the line style as a diagonal from bottom-left to top-right, inset by
        // startSize. For a 200 × 100 canvas and labelTextSize 12, startSize is 50 / 8 + 12 =
        // 18.25, so the line runs from (18.25, 81.75) to (181.75, 18.25).
        val w = canvas.width
        val h = canvas.height
        val fw = w.toFloat()
        val fh = h.toFloat()
        val startSize = min(fw / 2f, fh / 2f) / 8f + labelTextSize

        val x0 = startSize
        val y0 = fh - startSize
        val x1 = fw - startSize
        val y1 = x0
        canvas.drawLine(x0, y0, x1, y1, shadowPaint)
        canvas.drawLine(x0, y0, x1, y1, linePaint)

        // End markers appear only when four label sizes fit in the smaller side; 48 < 100 in the
        // example.
        if (labelTextSize * 4f < min(w, h)) {
            markerDrawer.draw(canvas, x0, y0, false)
            markerDrawer.draw(canvas, x1, y1, false)
        }
    }

    /**
     * start appends at the end, adds one segment to routeLength and recentres on the new point if
     * needed; execute instead inserts after prevSelected when it is in the route and selects the
     * new point.
     */
    private inner class AddPointCommand(
        mapView: TiledMapView,
        private val pointToAdd: AGeoPoint,
        private val prevSelected: GeoPoint?
    ) : RouteCommand(mapView) {

        override fun getDescription(): String {
            return context.getString(ResourceIds2.addPoint)
        }

        override fun reset() {
            // size is taken before removal, so index size - 2 is the last remaining point, which
            // becomes the recentring target; a route of one point drops to zero length.
            val size = routePoints.size
            routePoints.remove(pointToAdd)

            if (size > 1) {
                val prevPoint = routePoints[size - 2]
                recalcRouteLength()
                centerIfOffscreen(prevPoint)
            } else {
                routeLength = 0.0
            }
            refreshMapView()
        }

        override fun execute() {
            if (prevSelected == null) {
                routePoints.add(pointToAdd)
            } else {
                val lastIdx = routePoints.indexOf(prevSelected)
                if (lastIdx == -1) {
                    routePoints.add(pointToAdd)
                } else {
                    routePoints.add(lastIdx + 1, pointToAdd)
                }
            }

            val size = routePoints.size
            if (size > 1) {
                recalcRouteLength()
            }

            selectedPoint = pointToAdd
            refreshMapView()
        }

        override fun start() {
            routePoints.add(pointToAdd)
            val size = routePoints.size
            if (size > 1) {
                val prevPoint = routePoints[size - 2]
                routeLength += distanceCalculator.distanceBetween(pointToAdd, prevPoint)
            }
            centerIfOffscreen(pointToAdd)
            refreshMapView()
        }
    }

    /**
     * Reverses the point order in place; reversing twice restores it, so reset just runs execute
     * again. An empty route is left alone and not refreshed.
     */
    private inner class ClearRouteCommand(mapView: TiledMapView) : RouteCommand(mapView) {

        override fun getDescription(): String {
            return context.getString(ResourceIds2.reverseRoute)
        }

        override fun reset() {
            execute()
        }

        override fun execute() {
            if (routePoints.isNotEmpty()) {
                synchronized(routePoints) { routePoints.reverse() }
                refreshMapView()
            }
        }
    }

    private inner class DeletePointCommand(
        mapView: TiledMapView,
        private val pointToDelete: AGeoPoint) : RouteCommand(mapView) {

        /**
         * Index the point had when execute ran; -1 when it was not in the route, in which case
         * reset does nothing.
         */
        private var deletedIndex = -1

        override fun getDescription(): String {
            return context.getString(ResourceIds2.deletePoint)
        }

        override fun reset() {
            if (deletedIndex != -1) {
                // Reinserting at the stored index puts the point back where it was, provided the
                // list has not changed since.
                routePoints.add(deletedIndex, pointToDelete)
                recalcRouteLength()
                refreshMapView()
            }
        }

        override fun execute() {
            deletedIndex = routePoints.indexOf(pointToDelete)
            if (deletedIndex != -1) {
                routePoints.remove(pointToDelete)
                recalcRouteLength()
                refreshMapView()
            }
        }
    }

    /**
     * Replaces the point at index with endCoords by inserting before it and removing the shifted
     * original at index + 1; the removed point is kept so reset can swap it back the same way.
     */
    private inner class MovePointCommand(mapView: TiledMapView, private val index: Int, private val endCoords: AGeoPoint) : RouteCommand(mapView) {

        private var movedEndPoint: AGeoPoint? = null

        override fun getDescription(): String {
            return context.getString(ResourceIds2.movePoint)
        }

        override fun reset() {
            val endPoint = movedEndPoint ?: return
            routePoints.add(index, endPoint)
            routePoints.removeAt(index + 1)
            routeLength = GeoUtils.pathLength(routePoints)
            refreshMapView()
        }

        override fun execute() {
            routePoints.add(this.index, this.endCoords)
            this.movedEndPoint = routePoints.removeAt(this.index + 1)
            routeLength = GeoUtils.pathLength(routePoints)
            refreshMapView()
        }
    }

    private inner class ReplaceRouteCommand(mapView: TiledMapView) : RouteCommand(mapView) {
        /**
         * Copy of the route taken at execute, which reset restores; pending points dropped by
         * execute are not brought back.
         */
        private val savedRoute = ArrayList<AGeoPoint>()

        override fun getDescription(): String {
            return context.getString(ResourceIds2.clearRoute)
        }

        override fun reset() {
            synchronized(routePoints) {
                routePoints.clear()
                routePoints.addAll(savedRoute)
            }
            recalcRouteLength()
            refreshMapView()
        }

        override fun execute() {
            savedRoute.clear()
            savedRoute.addAll(routePoints)
            routePoints.clear()
            recalcRouteLength()
            // Clearing also drops any pending polyline and shows the route lines again.
            setPendingPoints(null)
            refreshMapView()
        }
    }

    /**
     * Map lookups go through mapViewProvider when a command runs, so getMapView throws
     * IllegalStateException if setMapViewProvider was never called.
     */
    abstract inner class RouteCommand(map: TiledMapView) : BaseTask() {
        private val tempPointHolder = Point2(0f, 0f)
        /**
         * The area counted as on screen leaves out a 64-pixel band at top and bottom and uses the
         * map size from when the command was created.
         */
        private val visibleRect = RectF(0f, 64f, (map as View).width.toFloat(), map.height.toFloat() - 64)

        fun centerIfOffscreen(gPoint: AGeoPoint) {
            val mapView = getMapView()
            mapView.projectPoint(gPoint, tempPointHolder)
            // The map is recentred only when the point falls outside that area, so edits near the
            // middle leave the view where it is.
            if (!visibleRect.contains(tempPointHolder.x, tempPointHolder.y)) {
                mapView.setMapCenter(gPoint)
            }
        }

        protected fun getMapView(): TiledMapView {
            return mapViewProvider?.provideMapView() ?: throw IllegalStateException("No callback set!!")
        }

        protected fun refreshMapView() {
            getMapView().refresh()
        }
    }
}
