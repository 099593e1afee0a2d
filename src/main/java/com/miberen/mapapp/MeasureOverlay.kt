/*
 * Lets the user build a path or polygon of geo points on the map by tapping, dragging and moving
 * points, draws it with per-segment distance labels, and computes its total length or area. Every
 * change to the points or to the measure type runs through the undo stack as an action object, so
 * undo and redo replay or reset it. A drag works in three steps: startDrag hit-tests and records
 * the start position and activeIndex, onTouch MOVE updates screen offsets that onDraw applies to
 * the active point, and onTouch UP commits a MovePointAction and clears the drag state. Actions
 * reach the map view through measureCallback, so it must be set before any action runs.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.util.AppLog
import app.util.AreaCalculator
import app.util.BaseTask
import app.util.GeoDistance
import app.util.GeoUtils
import app.util.Measure
import app.util.PathGeometry
import app.util.UndoStack
import app.util.UnitFormatter
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.RoutingUtils
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import draw.HitResult
import draw.PointRenderer
import app.route.GeoPoint
import app.route.FloatPoint as Point2
import app.route.RecordedTrack
import java.util.Collections
import com.miberen.mapapp.R.dimen as DimenRes

/**
 * Measurement layer used when measuring an area or a path.
 */
class MeasureOverlay(ctx: Context, view: ImageView?) : SpotOverlay(ctx, view) {
    /*
     * reused for the geo position of a touch during hit tests.
     */
    private val tmpGeoPoint: AGeoPoint

    /**
     * The calculator for the overall area size
     */
    private val areaCalculator: AreaCalculator

    /**
     * Calculator used for calculating the distance between two geo points.
     */
    private val distanceCalculator: GeoDistance


    /**
     * Holds every point and type change as an action, and canUndo, canRedo, isModified and
     * canClear read their answers from it.
     */
    val history: UndoStack

    /**
     * Mutable holder filled by computeMeasurement; for PATH the area stays 0, and for AREA the
     * length holds the perimeter.
     */
    class MeasureResult {
        var type: RecordedTrack.TrackType = RecordedTrack.TrackType.PATH
        var length: Double = 0.0
        var area: Double = 0.0
    }

    var measureCallback: MeasureCallback? = null

    /**
     * Decides whether onDraw closes and fills the shape, whether a closing segment label is drawn,
     * and which formula computeMeasurement uses; it is changed through ChangeTypeAction so the
     * change can be undone.
     */
    var measureType: RecordedTrack.TrackType = RecordedTrack.TrackType.PATH
    /**
     * The ordered vertices; AddPointAction locks on this list while inserting or removing.
     */
    val points: ArrayList<AGeoPoint>
    private val path: Path

    /*
     * used when moving an existing point
     */
    private var dragStartX = 0
    private var dragStartY = 0
    /**
     * Difference between the current finger position and the drag start, added to the active
     * point's projected position while drawing; it stays 0 when no drag is active.
     */
    private var dragOffsetX = 0
    private var dragOffsetY = 0

    /*
     * currently used paints
     */
    private val strokePaint: Paint
    private val outlinePaint: Paint
    private val fillPaint: Paint

    /*
     * renders our points
     */
    private val pointRenderer: PointRenderer
    private val tmpBox: BBox84
    private val tmpScreenPoint: Point2
    /**
     * Half the side length, in pixels, of the square around each point that counts as a hit; it
     * uses the same dimension as the right label margin.
     */
    private val hitPadding: Int
    /**
     * Gets the touch position as its reference latitude and longitude before sorting, so the
     * sorted order decides which of several overlapping points is hit first.
     */
    private val pointSorter: GeoPointSorter
    private val geoMath: PathGeometry
    private val tmpMidPoint: Point2

    /**
     * The Color used for the labels.
     */
    private val labelColor: Int

    /**
     * The background Color used for the labels.
     */
    private val labelBackgroundColor: Int

    /**
     * The minimum distance in pixels between two consecutive points of the path/area.
     * If that is smaller, no label will be displayed for that segment.
     */
    private val labelMinDistance: Float

    private val totalLabel: TextLabel

    private val labelMarginY: Float
    private val labelMarginX: Float

    private val unitFormatter: LocationFormatter

    private val formatter: Measure

    /**
     * Rebuilt from scratch on each drawSegmentLabels pass.
     */
    private val labels: ArrayList<PathLabel>

    /**
     * Index in points of the point being dragged, or -1 when no drag is active; onTouch ignores
     * events while it is -1.
     */
    private var activeIndex = -1

    /**
     * Receives the dragged point's geo position, recomputed on each draw, and getPointAt
     * substitutes it so segment distances follow the finger.
     */
    private val activeGeoPoint: AGeoPoint

    /**
     * New points are inserted right after this one; null means the next point is appended at the
     * end.
     */
    var selectedPoint: AGeoPoint? = null
        private set

    val canUndo: Boolean
        get() = history.canUndo()

    val canRedo: Boolean
        get() = history.canRedo()

    val isModified: Boolean
        get() = history.hasHistory()

    val canClear: Boolean
        get() = history.canClear()

    fun getTypeLabel(ctx: Context): String = when (measureType) {
        RecordedTrack.TrackType.PATH -> ctx.getString(ResourceIds2.pathTypeLabel)
        RecordedTrack.TrackType.AREA -> ctx.getString(ResourceIds2.areaTypeLabel)
    }

    fun getDescription(ctx: Context): String = ctx.getString(ResourceIds2.measureDescription)

    /**
     * Adds the given point after the currently selected point and selects it.
     */
    fun selectPoint(mapView: TiledMapView, gp: AGeoPoint) {
        // The action inserts after the current selection, or appends when nothing is selected or
        // the selection is no longer in the list.
        history.execute(AddPointAction(mapView, gp, selectedPoint))
        selectedPoint = gp
    }

    /**
     * Moves the selected point (if one is selected) in by the given screen x and y coordinate delta.
     */
    fun moveSelectedPoint(mapView: TiledMapView, x: Float, y: Float) {
        val iSel = findSelectedIndex()
        // Does nothing when no point is selected.
        if (iSel == -1 || iSel > points.size - 1) return

        val curP = points[iSel]
        val screenP = Point2()
        // Projects the point to the screen, shifts it by the delta and converts it back. For
        // example, a point at (100,200) moved by (5,-10) lands at the geo position of (105,190),
        // and it keeps its extras from the old point.
        mapView.projectPoint(curP, screenP)

        mapView.screenToGeo(screenP.x + x, screenP.y + y, null)?.let {
            it.copyExtrasFrom(curP)
            history.execute(MovePointAction(mapView, iSel, it))
        }
    }

    private fun findSelectedIndex(): Int {
        val sp = selectedPoint
        return if (sp != null) points.indexOf(sp) else -1
    }

    /**
     * Start the Drag & Drop operation.
     *
     * @param x The x coordinate on the screen.
     * @param y The y coordinate on the screen.
     * @param map The map view.
     */
    fun startDrag(x: Float, y: Float, map: TiledMapView): Boolean {
        // hitTest sets dragStartX and dragStartY as a side effect, and drawSpot then uses them.
        activeIndex = -1
        hitTest(x, y, map)?.let {
            activeIndex = it.index
            selectedPoint = it.point
            // Shows the spot while dragging; a successful ACTION_UP in onTouch hides it again.
            visible = true
            drawSpot(map, dragStartX, dragStartY)
            map.invalidate()
            return true
        }
        return false
    }

    /**
     * Returns a hit object with the hit point if the touch position hits one of the visible points.
     *
     * @param x The x position in screen coordinates.
     * @param y The y position in screen coordinates.
     * @param map The TiledMapView.
     * @return [HitResult]
     */
    private fun hitTest(x: Float, y: Float, map: TiledMapView): HitResult<AGeoPoint>? {
        if (points.isEmpty()) return null

        // Only points inside the visible map box are hit candidates.
        map.getVisibleBoundingBox(tmpBox)
        val vPoints = ArrayList<AGeoPoint>()
        for (gp in points) {
            if (tmpBox.containsGeoPoint(gp)) {
                vPoints.add(gp)
            }
        }

        // The touch position in geo coordinates serves as the sort reference.
        map.screenToGeo(x, y, tmpGeoPoint)
        pointSorter.refLatitude = tmpGeoPoint.latitude
        pointSorter.refLongitude = tmpGeoPoint.longitude
        Collections.sort(vPoints, pointSorter)
        for (p in vPoints) {
            map.projectPoint(p, tmpScreenPoint)
            // A zero-size rectangle at the projected point, grown by hitPadding on every side.
            // With the point at (50,80) and padding 12, it spans (38,68) to (62,92), so a touch at
            // (60,90) hits.
            val rect = RectF(tmpScreenPoint.x, tmpScreenPoint.y, tmpScreenPoint.x, tmpScreenPoint.y)
            rect.inset((-hitPadding).toFloat(), (-hitPadding).toFloat())
            if (rect.contains(x, y)) {
                // The drag start is recorded on every hit, including hits from taps.
                dragStartX = x.toInt()
                dragStartY = y.toInt()
                val hr = HitResult(p)
                // The index is taken in the full points list, not in the visible subset.
                hr.index = points.indexOf(p)
                hr.x = dragStartX
                hr.y = dragStartY
                return hr
            }
        }

        return null
    }

    /**
     * Returns the point at index [ i ]. If the active geo point's index is the same, return the active geo point
     * because that one might currently be updated on the fly.
     *
     * @param i The index.
     * @return [AGeoPoint]
     */
    private fun getPointAt(i: Int): AGeoPoint {
        return if (activeIndex == i) {
            activeGeoPoint
        } else {
            points[i]
        }
    }

    private fun createLabel(point: Point2, dist: Double): PathLabel {
        // The text is the detailed distance string formatted with the Measure instance.
        val duText = UnitFormatter.formatDistanceDetailed(dist, null, formatter).formatWithValue(context)
        val label = TextLabel(
            context, duText, context.resources.getDimension(R.dimen.labelTextSize), labelBackgroundColor, labelColor
        )
        label.paint.typeface = Typeface.DEFAULT_BOLD
        return PathLabel(point, dist, label)
    }

    /**
     * Projects the elements on the map.
     */
    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        val size = points.size
        // Nothing is drawn when there are no points.
        if (size < 1) return

        val firstPoint = points[0]
        projectPoint(mapView, firstPoint, matrix, tmpScreenPoint)

        // If the first point is being dragged, its screen position is shifted by the drag offset,
        // and the shifted position is converted into activeGeoPoint.
        if (activeIndex == 0) {
            tmpScreenPoint.x = tmpScreenPoint.x + dragOffsetX
            tmpScreenPoint.y = tmpScreenPoint.y + dragOffsetY
            mapView.screenToGeo(tmpScreenPoint.x, tmpScreenPoint.y, activeGeoPoint)
        }

        // draw the path
        if (size > 1) {
            path.reset()

            path.moveTo(tmpScreenPoint.x, tmpScreenPoint.y)
            for (i in 1 until size) {
                projectPoint(mapView, points[i], matrix, tmpScreenPoint)

                if (activeIndex == i) {
                    tmpScreenPoint.x = tmpScreenPoint.x + dragOffsetX
                    tmpScreenPoint.y = tmpScreenPoint.y + dragOffsetY
                    mapView.screenToGeo(tmpScreenPoint.x, tmpScreenPoint.y, activeGeoPoint)

                    // draw the total length/area label
                    drawTotalLabel(c, mapView)
                }

                path.lineTo(tmpScreenPoint.x, tmpScreenPoint.y)
            }

            // fill the area polygon
            if (measureType == RecordedTrack.TrackType.AREA) {
                // Only AREA closes the path back to the first point; the fill is painted first so
                // the outline and stroke lie above it.
                path.close();
                c.drawPath(path, fillPaint);
            }

            // draw outline
            c.drawPath(path, outlinePaint)

            // draw the path line
            c.drawPath(path, strokePaint)
        }

        // distance labels
        if (drawTarget == MapLayer.DrawTarget.MapView) {
            // Segment labels are drawn only when the target is the map view itself.
            drawSegmentLabels(c, mapView, matrix)
        }

        // draw all point markers
        val iSelectedPoint = findSelectedIndex()
        for ((i, gp) in points.withIndex()) {
            projectPoint(mapView, gp, matrix, tmpScreenPoint)
            if (activeIndex == i) {
                tmpScreenPoint.x = tmpScreenPoint.x + dragOffsetX
                tmpScreenPoint.y = tmpScreenPoint.y + dragOffsetY
            }
            pointRenderer.draw(c, tmpScreenPoint.x, tmpScreenPoint.y, iSelectedPoint == i)
        }
    }

    /**
     * Draws all labels for the segments (between points) of the path/area.
     */
    private fun drawSegmentLabels(c: Canvas, mapView: TiledMapView, matrix: Matrix?) {
        // With fewer than two points nothing is drawn, and the cached labels are left as they are.
        if (points.size >= 2) {
            val lastPP = Point2()
            var lastLabelP: AGeoPoint? = null
            labels.clear()
            for ((i, p) in points.withIndex()) {
                val curLabelP = getPointAt(i)
                // The label position uses the stored point, while the distance uses getPointAt,
                // which returns the dragged position for the active index.
                projectPoint(mapView, p, matrix, tmpScreenPoint)
                if (lastLabelP != null) {
                    val dInPx = geoMath.distanceBetween(lastPP, tmpScreenPoint)
                    // Segments shorter on screen than labelMinDistance get no label. For example,
                    // points 30 px apart with a minimum of 40 are skipped.
                    if (dInPx > labelMinDistance) {
                        val dist = distanceCalculator.distanceBetween(lastLabelP, curLabelP)
                        val midP = geoMath.lerpPoints(lastPP, tmpScreenPoint, .5f, tmpMidPoint)
                        labels.add(createLabel(midP, dist))
                    }
                }
                lastPP.setFrom(tmpScreenPoint)
                lastLabelP = curLabelP
            }
            // For an area with at least three points, the closing edge from the last point back to
            // the first is labelled too; lastPP still holds the last point's screen position.
            if (measureType == RecordedTrack.TrackType.AREA && points.size > 2) {
                val lastLabelP2 = getPointAt(0)
                val firstLabelP = getPointAt(points.size - 1)
                projectPoint(mapView, points.first(), matrix, tmpScreenPoint)
                val dInPx = geoMath.distanceBetween(lastPP, tmpScreenPoint)
                if (dInPx > labelMinDistance) {
                    val dist = distanceCalculator.distanceBetween(firstLabelP, lastLabelP2)
                    val midP = geoMath.lerpPoints(lastPP, tmpScreenPoint, .5f, tmpMidPoint)
                    labels.add(createLabel(midP, dist))
                }
            }
            AppLog.logDebug("${labels.size} cached labels")
            labels.toList().forEach { lbl ->
                lbl.draw(c)
            }
        }
    }

    private fun drawTotalLabel(canvas: Canvas, map: TiledMapView) {
        // The label text is activeGeoPoint formatted by the coordinate formatter, and the label is
        // drawn at the right edge minus the margin, labelMarginY from the top.
        totalLabel.setText3(unitFormatter.formatUnit(activeGeoPoint, " "))
        totalLabel.draw(canvas, (map as View).width - labelMarginX, labelMarginY, 0f)
    }

    /**
     * Compute the total distance or area size - depending on which [measureType] is set.
     *
     * @param reuse The result object that is filled and returned.
     * @return [MeasureResult]
     */
    fun computeMeasurement(reuse: MeasureResult): MeasureResult {
        val size = points.size
        when (measureType) {
            RecordedTrack.TrackType.PATH -> {
                reuse.type = RecordedTrack.TrackType.PATH
                // A path needs at least two points to have a length.
                reuse.length = if (size >= 2) GeoUtils.pathLength(points) else 0.0
                reuse.area = 0.0
            }
            RecordedTrack.TrackType.AREA -> {
                reuse.type = RecordedTrack.TrackType.AREA
                // A polygon with fewer than three points reports 0 for both area and length.
                if (size < 3) {
                    reuse.area = 0.0
                    reuse.length = reuse.area
                } else {
                    // The points are copied into new lists typed as GeoPoint for the calculator.
                    reuse.area = areaCalculator.computeArea(ArrayList<GeoPoint>(points))
                    reuse.length = areaCalculator.computePerimeter(ArrayList<GeoPoint>(points))
                }
            }
        }
        return reuse
    }

    fun changeType(mapView: TiledMapView, type: RecordedTrack.TrackType) {
        history.execute(ChangeTypeAction(mapView, type))
    }

    fun onTouch(event: MotionEvent, mapView: TiledMapView): Boolean {
        // Touch events are consumed only while a drag started by startDrag is active.
        if (activeIndex == -1) return false

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // Offsets are relative to the drag start. For example, a start at (200,300) and a
                // finger at (215,290) give (15,-10).
                dragOffsetX = event.x.toInt() - dragStartX
                dragOffsetY = event.y.toInt() - dragStartY
                mapView.invalidate()
                drawSpot(mapView, dragStartX + dragOffsetX, dragStartY + dragOffsetY)
                return true
            }
            MotionEvent.ACTION_DOWN -> {
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The stored point is projected, shifted by the final offset and converted back to
                // a geo point.
                val gp = points[activeIndex]
                val screenP = Point2()
                mapView.projectPoint(gp, screenP)
                screenP.x = screenP.x + dragOffsetX
                screenP.y = screenP.y + dragOffsetY

                mapView.screenToGeo(screenP.x, screenP.y, null)?.let {
                    it.copyExtrasFrom(gp)
                    val iDrag = activeIndex
                    // Drag state is cleared before the action runs, so later draws no longer add
                    // the offset to the moved point.
                    activeIndex = -1
                    dragOffsetX = 0
                    // These chained assignments set all four drag fields to 0.
                    dragOffsetY = dragOffsetX
                    dragStartX = dragOffsetY
                    dragStartY = dragStartX

                    history.execute(MovePointAction(mapView, iDrag, it))

                    visible = false
                }
            }
            else -> return false
        }
        return true
    }

    fun onTap(e: MotionEvent, mapView: TiledMapView): Boolean {
        // A tap never continues a drag.
        activeIndex = -1
        hitTest(e.x, e.y, mapView)?.let {
            // if the existing point is clicked, mark/unmark the current selection
            val sp = selectedPoint
            // Tapping the already selected point deselects it, and tapping any other point selects
            // that point.
            if (sp != null && points.indexOf(sp) == it.index) {
                selectedPoint = null
            } else {
                selectedPoint = it.point
            }
            mapView.refresh()
        } ?: run {
            // A tap on empty map adds a point after the previous selection, and the new point
            // becomes the selection. The selection is cleared if the conversion yields null.
            val gp = mapView.screenToGeo(e.x, e.y, null)
            val last = selectedPoint
            selectedPoint = gp
            if (gp != null) {
                history.execute(AddPointAction(mapView, gp, last))
            }
        }

        return true
    }

    /**
     * A distance label fixed at a screen position.
     */
    class PathLabel(private var x: Float, private var y: Float, private var distance: Double, private val label: TextLabel) {

        constructor(p: Point2, d: Double, slb: TextLabel) : this(p.x, p.y, d, slb)

        fun draw(c: Canvas) {
            label.draw(c, x, y, 0f)
        }
    }

    private abstract inner class MapAction(mapView: TiledMapView) : BaseTask() {

        /**
         * The map view's area with a 64 px strip removed at top and bottom, sized from the view
         * when the action is created.
         */
        private val bounds = RectF(0f, 64f, (mapView as View).width.toFloat(), (mapView.height - 64).toFloat())
        private val tmpPoint = Point2()

        /**
         * Read through measureCallback on every access and throws when no callback is set; the
         * constructor's view is used only to size bounds.
         */
        protected val mapView: TiledMapView
            get() = this@MeasureOverlay.measureCallback?.mapView ?: throw IllegalStateException("No callback set!!")

        protected fun centerOn(gp: AGeoPoint) {
            val mapView = mapView
            mapView.projectPoint(gp, tmpPoint)
            // The map is recentered only when the point projects outside bounds.
            if (!bounds.contains(tmpPoint.x, tmpPoint.y)) {
                mapView.setMapCenter(gp)
            }
        }

        protected fun refresh() {
            mapView.refresh()
        }
    }

    private inner class AddPointAction(mapView: TiledMapView, private val point: AGeoPoint, private val previous: GeoPoint?) :
        MapAction(mapView) {
        override fun execute() {
            synchronized(points) {
                if (previous == null) {
                    points.add(point)
                } else {
                    val i = points.indexOf(previous)
                    // If the previous point is no longer in the list, the new point is appended.
                    if (i == -1) {
                        points.add(point)
                    } else {
                        points.add(i + 1, point)
                    }
                }
            }
            selectedPoint = point
            refresh()
        }

        override fun reset() {
            val size = points.size
            synchronized(points) {
                points.remove(point)
            }
            // size is taken before removal, so index size - 2 is the last index of the shortened
            // list. For example, with 3 points it centers on index 1.
            if (size > 1) {
                centerOn(points[size - 2])
            }
            selectedPoint = null
            refresh()
        }

        /**
         * Always appends, whatever the previous point is, then centers on the new point and clears
         * the selection.
         */
        override fun start() {
            points.add(point)
            centerOn(point)
            selectedPoint = null
            refresh()
        }
    }

    private inner class MovePointAction(mapView: TiledMapView, private val index: Int, newPoint: AGeoPoint) : MapAction(mapView) {

        private lateinit var movedPoint: AGeoPoint
        private val newPoint: AGeoPoint

        init {
            this.newPoint = newPoint
        }

        override fun execute() {
            // Inserting first shifts the old point to index + 1, where it is removed and kept for
            // reset. For example, [A,B,C] with index 1 and new point B' becomes [A,B',B,C] and
            // then [A,B',C].
            points.add(index, newPoint)
            movedPoint = points.removeAt(index + 1)
            selectedPoint = newPoint
            refresh()
        }

        override fun reset() {
            // Swaps the old point back in the same insert-then-remove way.
            points.add(index, movedPoint)
            points.removeAt(index + 1)
            selectedPoint = movedPoint
            refresh()
        }

        override fun getDescription(): String {
            return context.getString(ResourceIds2.movePointLabel)
        }
    }

    private inner class ChangeTypeAction(mapView: TiledMapView, private val newType: RecordedTrack.TrackType) : MapAction(mapView) {

        private val oldType: RecordedTrack.TrackType

        init {
            // The old type is captured when the action is constructed, so it reflects the type at
            // creation time, not at execution time.
            oldType = measureType
        }

        override fun execute() {
            measureType = newType
            refresh()
            // The callback is told of every type change, including those made by undo.
            measureCallback?.onMeasureTypeChanged(measureType)
        }

        override fun reset() {
            measureType = oldType
            refresh()
            measureCallback?.onMeasureTypeChanged(measureType)
        }

        override fun getDescription(): String {
            return context.getString(ResourceIds2.changeTypeLabel)
        }
    }

    init {
        tmpGeoPoint = AGeoPoint()
        areaCalculator = AreaCalculator()
        distanceCalculator = GeoDistance()
        history = UndoStack(ctx.getString(ResourceIds2.undoLabel), ctx.getString(ResourceIds2.redoLabel))
        points = ArrayList<AGeoPoint>()
        path = Path()
        tmpBox = BBox84()
        tmpScreenPoint = Point2()
        // The hit padding is read as whole pixels, while the same dimension as a float gives
        // labelMarginX.
        hitPadding = ctx.resources.getDimensionPixelSize(DimenRes.labelMargin)
        pointSorter = GeoPointSorter()
        activeGeoPoint = AGeoPoint()
        geoMath = PathGeometry()
        tmpMidPoint = Point2()
        labelColor = ContextCompat.getColor(ctx, R.color.measure_label_fg)
        labelBackgroundColor = Color.WHITE
        labelMinDistance = ctx.resources.getDimension(DimenRes.measureLabelMinDistance)
        totalLabel = TextLabel(
            ctx,
            "",
            ctx.resources.getDimension(R.dimen.measureLabelTextSize),
            ContextCompat.getColor(ctx, R.color.measure_bg),
            ContextCompat.getColor(ctx, R.color.measure_bg_darker),
            HorizontalAlign.LEFT,
            VerticalAlign.CENTER
        )
        labelMarginY = ctx.resources.getDimension(DimenRes.labelMareginY)
        labelMarginX = ctx.resources.getDimension(DimenRes.labelMargin)
        unitFormatter = CoordinateFormatFactory.getFormatter(ctx)
        formatter = Measure()
        labels = ArrayList()


        // Paints for the area fill, the path line and its outline.
        fillPaint = RoutingUtils.createFillPaint(ctx)
        strokePaint = RoutingUtils.createStrokePaint(ctx)
        outlinePaint = RoutingUtils.createOutlinePaint(ctx)
        pointRenderer = PointRenderer(ctx)
    }
}
