/*
 * Draws the elevation profile of a route as a filled area under a highlighted outline, with axes,
 * min and max elevation ticks, distance labels, distance marks and markers. Data comes either as a
 * ready Route through setDataSet or as points that loadDataSet turns into a Route; both end in
 * ViewportScale.setData, while onSizeChanged feeds ViewportScale.setSize. Only when both have
 * arrived does ViewportScale compute the pixel scales that toScreenX and toScreenY use to map
 * distance and elevation onto the canvas. drawContent rebuilds the paths whenever drawEnabled is
 * set, and onDraw then draws labels and markers over that content.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.toColorInt
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.views.CompassListener
import com.miberen.mapapp.R.dimen as BaseDimenRes
import app.route.Route
import app.util.Measure
import app.util.UnitFormatter
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * View that displays an elevation-profile of a track.
 */
class ElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    BufferedView(context, attrs),
    CompassListener {

    /**
     * Added to each x value before drawXLabel formats it, so labels show shifted distances; screen
     * positions are not affected.
     */
    var xStartOffset: Float = 0.toFloat()

    private val fillPaint: Paint = Paint()
    private val linePaint: Paint = Paint()
    private val bandPaint: Paint = Paint()

    private val areaPath = Path()
    private val highlightPath = Path()

    /**
     * Supplies the offsets, paddings and paints for axes and labels; toScreenX, toScreenY and all
     * drawing code read it.
     */
    private val axisRenderer: GuidePaints

    /** The paints of the axes and labels (ElevationProfileItemView colours them). */
    val avRes: GuidePaints
        get() = axisRenderer
    /**
     * Holds the scaling state; it is created in init right after axisRenderer.
     */
    val vc: ViewportScale
    /**
     * Drawn by onDraw in list order; setCrosshairDistance adds its own marker here once.
     */
    private val markers: ArrayList<MarkerLabel> = ArrayList()
    private var crosshairMarker: MarkerLabel? = null

    private var viewWidth: Float = 0.toFloat()
    private var viewHeight: Float = 0.toFloat()

    /**
     * With the decimal separator hidden in init, 2.0 prints as "2" and 2.567 as "2.57".
     */
    private val decimalFormat: DecimalFormat = DecimalFormat("###.##")
    private val valueFormatter: Measure = Measure()
    private val labelBounds = Rect()
    /**
     * drawXLabel draws a label only if it does not overlap lastLabelBounds; onDraw clears this
     * flag before each round of labels, so the first label of a frame is always drawn.
     */
    private var labelDrawn = false
    private val lastLabelBounds = Rect()

    /**
     * If true the view tries to find a good xy-scale ratio (between 1:1 and 1:x) so that graph in the left is still completely visible.
     */
    var autoAdjustXYScale: Boolean = true

    /**
     * 0 draws the filled area and outline, 1 draws one circle per track point; other values draw
     * only the axes.
     */
    private var drawMethod: Int = 0
    /**
     * Screen y of the last drawn y tick; drawYTick skips a tick closer than one text height to it.
     */
    private var lastTickY: Float = 0.toFloat()
    /**
     * Last distance shown by the crosshair; a repeated call with the same distance returns early.
     */
    private var lastDist: Double = 0.toDouble()

    /**
     * onDraw draws nothing for a route with elevation data until setDataSet or the load callback
     * sets this.
     */
    private var dataReady: Boolean = false

    var elevationDataSet: Route? = null
        private set
    private var callback: Route.RouteCallback? = null
    /**
     * Ensures the stored callback gets at most one onStarted or onFinished per data set;
     * setDataSet, setGeoPoints and loadElevation reset it.
     */
    private var callbackDone: Boolean = false

    /**
     * Route points in distance order; buildPaths and drawMethod 1 read distance and elevation from
     * them.
     */
    private var trackPoints: ArrayList<Route.RoutePoint>? = null

    /**
     * The maximum value for x : y zoom.
     * 1:1 = no zoom
     * 1:2 = 2 times down
     * Will be used if #autoAdjustXYScale is 'true'. Ignored otherwise.
     */
    var xyScaleMax = 100.0

    private val circleRadius: Float

    /**
     * Kept so onSizeChanged can build the route again for the new size.
     */
    private var geoPoints: List<AGeoPoint>? = null

    /**
     * Stores the data extent and the chart size in pixels, and derives from both the distance
     * window, the elevation window and the pixels per unit on each axis.
     */
    inner class ViewportScale {

        private var dataMaxDist = 0.0
        private var minElevation = 0.0
        private var maxElevation = 0.0

        /**
         * xMin and xMax bound the visible distance; yMinLimit is the elevation at the chart bottom
         * and xVisibleMax the elevation at its top, as computeScale uses them.
         */
        private var xMin = 0.0
        private var xMax = 0.0
        private var yMinLimit = 0.0
        private var xVisibleMax = 0.0

        private var widthPx = 0
        private var heightPx = 0

        private var pxPerUnitX = 0.0
        private var pxPerUnitY = 0.0

        /**
         * Distance units per elevation unit at equal pixel sizes; gridStep is the whole-number
         * part of that ratio before limits.
         */
        private var xyScale = 1.0
        private var gridStep = 0

        private var hasSize = false
        private var hasData = false
        private var autoScale = false

        private var scaleComputed = false
        /**
         * When true, the next drawContent rebuilds the paths and clears it again.
         */
        private var drawEnabled = true

        fun getWidthPx(): Int = widthPx
        fun getXMin(): Double = xMin
        fun getXMax(): Double = xMax
        fun getXVisibleMax(): Double = xVisibleMax
        fun getPxPerUnitX(): Double = pxPerUnitX
        fun getYMinLimit(): Double = yMinLimit
        fun getPxPerUnitY(): Double = pxPerUnitY
        fun getXyScale2(): Double = xyScale
        fun isAutoScale(): Boolean = autoScale
        fun getMinElevation(): Double = minElevation
        fun getMaxElevation(): Double = maxElevation
        fun isDrawEnabled(): Boolean = drawEnabled

        fun setDrawEnabled(value: Boolean) {
            drawEnabled = value
        }

        /**
         * Each setter records its half of the input and retries tryApply, so setData and setSize
         * may come in any order.
         */
        fun setData(dataMaxDist: Double, minElevation: Double, maxElevation: Double) {
            this.dataMaxDist = dataMaxDist
            this.minElevation = minElevation
            this.maxElevation = maxElevation
            hasData = true
            tryApply()
        }

        fun setSize(widthPx: Int, heightPx: Int) {
            this.widthPx = widthPx
            this.heightPx = heightPx
            hasSize = true
            tryApply()
        }

        /**
         * The scale is computed only with both size and data and a non-zero distance and elevation
         * range, so computeScale never divides by a zero range; a flat route, for example, never
         * gets a scale. The first success then fires the stored callback once: onFinished if a
         * route is set, otherwise onStarted.
         */
        private fun tryApply() {
            if (hasSize && hasData && dataMaxDist != 0.0 && maxElevation - minElevation != 0.0) {
                computeScale(0.0, dataMaxDist, autoAdjustXYScale)
                scaleComputed = true
                val route = elevationDataSet
                if (route != null) {
                    if (!callbackDone) {
                        callback?.onFinished(route)
                        callbackDone = true
                    }
                } else if (!callbackDone) {
                    callback?.onStarted()
                    callbackDone = true
                }
            }
        }

        /**
         * Example: widthPx 500, distance 0..10000, heightPx 200, elevations 100..400 give
         * pxPerUnitX 0.05 and unitsPerPixel 20; yMinLimit is min(0, 100) = 0; gridRatio = 20 /
         * (400 / 200) = 10, so xyScale 10, xVisibleMax = 20 * 200 / 10 = 400 and pxPerUnitY = 200
         * / 400 = 0.5, making the top of the chart the maximum elevation.
         */
        fun computeScale(xMinValue: Double, xMaxValue: Double, autoAdjust: Boolean) {
            xMin = xMinValue
            xMax = xMaxValue
            val range = xMax - xMin
            // The round trip through Float limits the factor to float precision.
            pxPerUnitX = (widthPx / range).toFloat().toDouble()

            val unitsPerPixel = range / widthPx

            // The bottom stays at minElevation only when auto scale is on and all elevations are
            // positive; otherwise it is minElevation if negative, else 0.
            yMinLimit = when {
                autoScale && minElevation > 0.0 -> minElevation
                minElevation < 0.0 -> {
                    autoScale = false
                    minElevation
                }
                else -> {
                    autoScale = false
                    min(0.0, minElevation)
                }
            }

            // In auto scale the band below the profile takes strokeSpacing pixels off the drawable
            // height.
            val drawableHeight = if (autoScale) (heightPx - getAvRes().strokeSpacing).toDouble() else heightPx.toDouble()

            // Distance per pixel divided by the elevation per pixel needed to fit maxElevation;
            // its floor is the whole-number x:y ratio.
            val gridRatio = unitsPerPixel / (maxElevation / drawableHeight)
            gridStep = floor(gridRatio).toInt()

            if (autoAdjust) {
                xyScale = min(xyScaleMax, max(1.0, gridStep.toDouble()))
            }

            xVisibleMax = (unitsPerPixel * drawableHeight / xyScale).toFloat().toDouble()

            // When the ratio is below 1 the scale of 1 cannot fit the highest point, so a
            // tenths-rounded ratio is used: unitsPerPixel 1, height 200, max 400 give gridRatio
            // 0.5, xyScale 0.5 and xVisibleMax 400.
            if (autoAdjust && xVisibleMax < maxElevation && xyScale == 1.0) {
                xyScale = (floor(gridRatio * 10.0) / 10.0).takeIf { it > 0.0 } ?: gridRatio
                xVisibleMax = (unitsPerPixel * drawableHeight / xyScale).toFloat().toDouble()
            }

            pxPerUnitY = drawableHeight / (xVisibleMax - yMinLimit)
            // Forces buildPaths on the next drawContent and marks the content as changed.
            drawEnabled = true
            sthChanged = true
        }
    }

    /**
     * Finds the visible points: startIndex is one before the first point beyond xMin, so the path
     * enters from the left, and endIndex is the first point beyond xMax or the last point.
     * Distances 0, 100, 200, 300 with window 150..250 give indices 1..3. areaPath runs from the
     * bottom-left corner along the points down to the bottom and closes; highlightPath follows
     * only the points.
     */
    private fun buildPaths() {
        areaPath.reset()
        highlightPath.reset()

        val visiblePoints: Int
        val startIndex: Int
        val endIndex: Int

        trackPoints?.let { pts ->
            visiblePoints = pts.size
            val start = pts.indices.firstOrNull { it > 0 && pts[it].distance > vc.getXMin() } ?: 0
            val first = if (start != 0) start - 1 else 0
            startIndex = first
            endIndex = pts.indices.firstOrNull { it >= first && pts[it].distance > vc.getXMax() } ?: pts.size - 1
        } ?: return

        // Fewer than two points leave both paths empty.
        if (visiblePoints > 1) {
            val bottomY = toScreenY(vc.getYMinLimit())
            var lastX = 0f
            var lastY: Float

            areaPath.moveTo(axisRenderer.startOffset, bottomY)

            for (i in startIndex..endIndex) {
                val routePt = trackPoints!![i]
                lastX = toScreenX(routePt.distance.toFloat().toDouble())
                lastY = toScreenY(routePt.elevation.toFloat().toDouble())
                areaPath.lineTo(lastX, lastY)
                if (i == startIndex) {
                    highlightPath.moveTo(lastX, lastY)
                } else {
                    highlightPath.lineTo(lastX, lastY)
                }
            }

            areaPath.lineTo(lastX, bottomY)
            areaPath.close()
        }

    }

    /**
     * Draws the left and right axes from the bottom limit up to maxElevation, the max and min
     * elevation ticks, a top line at maxElevation and a bottom line at elevation 0 in auto scale,
     * else at yMinLimit.
     */
    private fun drawAxes(canvas: Canvas) {
        val x0 = axisRenderer.startOffset
        val x1 = toScreenX(vc.getXMax())
        val y0 = toScreenY(0.0)
        val y1 = toScreenY(vc.getYMinLimit())
        val y2 = toScreenY(vc.getMaxElevation())
        if (vc.isAutoScale()) {
            axisRenderer.drawLine(canvas, x0, y0, x0, y1)
            axisRenderer.drawLine(canvas, x1, y0, x1, y1)
            canvas.drawLine(x0, y1, x0, y2, axisRenderer.linePaint)
            canvas.drawLine(x1, y1, x1, y2, axisRenderer.linePaint)
            axisRenderer.drawLine(canvas, x0, y1, x1, y1)
        } else {
            canvas.drawLine(x0, y1, x0, y2, axisRenderer.linePaint)
            canvas.drawLine(x1, y1, x1, y2, axisRenderer.linePaint)
        }

        // Resets tick spacing so this draw's ticks are compared only with each other.
        lastTickY = Float.MIN_VALUE

        // y axis description
        drawYTick(canvas, vc.getMaxElevation())
        drawYTick(canvas, vc.getMinElevation())

        axisRenderer.drawLine(canvas, x0, y2, x1, y2)

        if (vc.isAutoScale()) {
            canvas.drawLine(x0, y0, x1, y0, axisRenderer.linePaint)
        } else
            canvas.drawLine(x0, y1, x1, y1, axisRenderer.linePaint)
    }

    /**
     * Draws a tick below the baseline at the distance and centres its label under it. The bounds
     * move with the text, so a 40 px label at x 10 (left edge -10) shifts right by 10 to x 20. A
     * label that overlaps the last drawn one is skipped, so in onDraw's order xMin beats markers
     * and markers beat xMax.
     */
    private fun drawXLabel(canvas: Canvas, value: Double) {

        val realValue = xStartOffset + value
        val m = UnitFormatter.formatDistanceWithUnits(realValue, true, valueFormatter)
        val label = m.formatWithValue(context)

        var x0 = toScreenX(value)

        val yMin: Double = if (vc.isAutoScale()) 0.0 else vc.getYMinLimit()
        val y0 = toScreenY(yMin)
        canvas.drawLine(x0, y0, x0, y0 + axisRenderer.dashLength, axisRenderer.linePaint)

        val tickLabelPaint = axisRenderer.labelPaint
        val y1 = y0 + axisRenderer.dashLength + axisRenderer.topPad + tickLabelPaint.textSize

        tickLabelPaint.textAlign = Paint.Align.CENTER
        tickLabelPaint.getTextBounds(label, 0, label.length, labelBounds)
        // Places the bounds where the text will land so the edge and overlap checks use screen
        // positions.
        labelBounds.offsetTo(x0.toInt() - labelBounds.centerX(), (y0 - labelBounds.exactCenterY() + axisRenderer.dashLength + axisRenderer.topPad).toInt())

        // keep the label inside the view and move its bounds along with it
        if (labelBounds.left < 0) {
            val shift = -labelBounds.left
            x0 += shift.toFloat()
            labelBounds.offset(shift, 0)
        } else if (labelBounds.right > width) {
            val shift = labelBounds.right - width
            x0 -= shift.toFloat()
            labelBounds.offset(-shift, 0)
        }

        if (!labelDrawn || !Rect.intersects(lastLabelBounds, labelBounds)) {
            canvas.drawText(label, x0, y1, tickLabelPaint)
            lastLabelBounds.set(labelBounds)
            labelDrawn = true
        }
    }

    /**
     * Draws a dash left of the axis and a right-aligned altitude label left of it; textSize / 3
     * lowers the baseline so the text sits roughly centred on the tick.
     */
    private fun drawYTick(canvas: Canvas, value: Double) {
        if (!axisRenderer.labelsVisible) return
        val y = toScreenY(value)
        if (abs(y - lastTickY) < axisRenderer.labelPaint.textSize) {
            return
        }
        val m = UnitFormatter.formatAltitude(value, valueFormatter)
        val label = m.formatWithValue(context)
        val x = axisRenderer.startOffset
        canvas.drawLine(x - axisRenderer.dashLength, y, x, y, axisRenderer.linePaint)

        val tickLabelPaint = axisRenderer.labelPaint

        val textY = y + tickLabelPaint.textSize / 3
        tickLabelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(label, x - axisRenderer.dashLength - axisRenderer.bottomPad, textY, tickLabelPaint)
        lastTickY = y
    }

    /** Loads the elevations along [points] (the route setup's profile) and tells [cb] when they are there. */
    fun loadElevation(points: List<AGeoPoint>, cb: Route.RouteCallback?) {
        // Same path as setGeoPoints: stores points and callback, then builds the route.
        geoPoints = points
        callback = cb
        callbackDone = false
        loadDataSet(cb)
    }

    /**
     * Requires geoPoints. The value loadRoute returns is stored at once; onFinished replaces it
     * with the finished route, takes its segments, feeds vc and redraws. vc.setData may already
     * fire the stored callback through tryApply and set callbackDone, which keeps cb from being
     * called twice.
     */
    private fun loadDataSet(cb: Route.RouteCallback?) {
        elevationDataSet = Route().loadRoute(geoPoints!!, object : Route.RouteCallback {
            override fun onStarted() {}

            override fun onFinished(route: Route) {
                elevationDataSet = route
                trackPoints = route.segments
                vc.setData(route.totalDistance, route.minElevation, route.maxElevation)
                dataReady = true
                sthChanged = true
                invalidate()
                if (cb != null && !callbackDone) {
                    cb.onFinished(route)
                    callbackDone = true
                }
            }
        })
    }

    /**
     * Example: pxPerUnitX 0.05, xMin 0, startOffset 40 put distance 2000 at x 140.
     */
    private fun toScreenX(x: Double): Float {
        return (vc.getPxPerUnitX() * (x - vc.getXMin()) + axisRenderer.startOffset).toFloat()
    }

    private fun setDrawMethod(value: Int) {
        drawMethod = value
        vc.setDrawEnabled(true)
        sthChanged = true
    }

    /**
     * Screen y grows downward, so values are subtracted from viewHeight minus totalWidth. Values
     * below minElevation, or any value when minElevation is 0, are scaled from 0; all others are
     * scaled from minElevation and raised by strokeSpacing.
     */
    private fun toScreenY(y: Double): Float {
        if ((vc.getMinElevation() == 0.0) || (y < vc.getMinElevation()) && abs(y - vc.getMinElevation()) > 0.00001)
            return (viewHeight - vc.getPxPerUnitY() * y - axisRenderer.totalWidth).toFloat()
        else return (viewHeight - vc.getPxPerUnitY() * (y - vc.getMinElevation()) - axisRenderer.totalWidth - axisRenderer.strokeSpacing).toFloat()
    }

    /**
     * The clip keeps area and outline inside the chart, from startOffset to the right axis and
     * from halfSpacing to the bottom margin.
     */
    override fun drawContent(canvas: Canvas) {
        var pointYLeft: Float
        var pointYRight: Float

        val pointXRight = toScreenX(vc.getXMax())
        val visibleHeight = height - axisRenderer.totalWidth

        when (drawMethod) {
            0 -> {
                if (vc.isDrawEnabled()) {
                    buildPaths()
                    vc.setDrawEnabled(false)
                }

                canvas.save()
                canvas.clipRect((axisRenderer.startOffset), (axisRenderer.halfSpacing), (pointXRight), (visibleHeight))

                if (vc.isAutoScale()) {
                    pointYLeft = toScreenY(0.0)
                    pointYRight = toScreenY(vc.getYMinLimit())
                    // In auto scale a band fills the strip between elevation 0 and yMinLimit.
                    canvas.drawRect((axisRenderer.startOffset), (pointYRight), (pointXRight), (pointYLeft), bandPaint)
                }

                canvas.drawPath(areaPath, fillPaint)
                canvas.drawPath(highlightPath, linePaint)
                canvas.restore()
            }
            // Needs trackPoints; each point becomes a circle of circleRadius.
            1 -> for (p in trackPoints!!) {
                pointYLeft = toScreenX(p.distance)
                pointYRight = toScreenY(p.elevation)
                canvas.drawCircle(pointYLeft, pointYRight, circleRadius, fillPaint)
            }
        }

        drawAxes(canvas)

    }

    override val bgColor: Int
        get() = axisRenderer.lineColor

    internal fun getAvRes(): GuidePaints {
        return axisRenderer
    }

    fun getXyScale(): Double {
        return vc.getXyScale2()
    }

    /**
     * xyScale 10 gives "x:y = 1:10", 2.5 gives "x:y = 1:2.5".
     */
    val xyScaleString: String
        get() {
            val xyScale = getXyScale()
            return "x:y = 1:" + decimalFormat.format(xyScale)
        }

    /**
     * x is a distance and y an elevation; onDraw maps both to the screen on every draw.
     */
    fun addMarker(ctx: Context, x: Float, y: Float): MarkerLabel {
        val m = MarkerLabel(ctx, x, y)
        markers.add(m)
        return m
    }

    /**
     * Creates the crosshair marker on first use under a lock on markers, then moves it to dist and
     * the route's elevation there with a formatted altitude label. It does nothing for routes
     * without elevation data or a repeated distance.
     */
    fun setCrosshairDistance(ctx: Context, dist: Double) {
        if (crosshairMarker == null) synchronized(markers) {
            crosshairMarker = MarkerLabel(ctx, 0f, 0f)
            markers.add(crosshairMarker!!)
        }

        elevationDataSet?.let {
            if (it.hasElevationData) {

                if (dist == lastDist) return

                val elev = it.getElevationAt(dist)
                val m = UnitFormatter.formatAltitude(elev, valueFormatter)
                crosshairMarker!!.showLabel(dist.toFloat(), elev.toFloat(), m.formatWithValue(context))
                lastDist = dist
            }
        }
    }

    /**
     * Without a route that has elevation data a placeholder text is centred. Otherwise, once data
     * is ready, the content is drawn, then distance marks, the xMin label, markers with their
     * labels and the xMax label, in that order, which decides which overlapping labels win.
     */
    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) {
            canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, fillPaint)
        }

        elevationDataSet?.takeIf { it.hasElevationData }?.let {
            if (!dataReady) {
                return
            }
            super.onDraw(canvas)

            it.distanceMarks.let { marks ->
                if (marks.isEmpty()) return@let

                val startY = toScreenY(0.0)
                // Distance marks run from elevation 0 up to the chart top.
                val stopY = toScreenY(vc.getXVisibleMax())

                for (value in marks) {
                    val x = toScreenX(value)
                    axisRenderer.drawLine(canvas, x, startY, x, stopY)
                }
            }
            labelDrawn = false
            drawXLabel(canvas, vc.getXMin())

            if (markers.isNotEmpty()) {
                val xLimit = toScreenX(vc.getXMax())
                val chartStart = axisRenderer.startOffset

                for (m in markers) {
                    if (!m.visible) continue

                    val xS = toScreenX(m.x.toDouble())
                    val yS = toScreenY(m.y.toDouble())

                    var vAlign: VerticalAlign = VerticalAlign.TOP
                    var hAlign: HorizontalAlign = HorizontalAlign.CENTER

                    // The label flips below the point near the top and to one side near the left
                    // or right edge, using the marker's totalHeight as margin.
                    if (yS <= m.totalHeight) {
                        vAlign = VerticalAlign.BOTTOM
                    }
                    if (xS <= chartStart + m.totalHeight) {
                        hAlign = HorizontalAlign.RIGHT
                    } else if (xS >= chartStart + vc.getWidthPx() - m.totalHeight) {
                        hAlign = HorizontalAlign.LEFT
                    }

                    val v = m.view
                    v.setAlignment(hAlign, vAlign)
                    v.draw(canvas, xS, yS, 0f)

                    // A ring around the point, then guide lines down to the bottom and across to
                    // both chart edges, each leaving a gap of baseSpacing around the ring.
                    canvas.drawCircle(xS, yS, axisRenderer.baseSpacing, axisRenderer.linePaint)
                    canvas.drawPoint(xS, yS, axisRenderer.linePaint)

                    val yBottom = toScreenY(vc.getYMinLimit())
                    axisRenderer.drawLine(canvas, xS, yS - axisRenderer.baseSpacing, xS, yBottom)
                    axisRenderer.drawLine(canvas, chartStart, yS, xS - axisRenderer.baseSpacing, yS)
                    axisRenderer.drawLine(canvas, xS + axisRenderer.baseSpacing, yS, xLimit, yS)

                    drawXLabel(canvas, m.x.toDouble())
                }
            }

            drawXLabel(canvas, vc.getXMax())
        } ?: run {
            canvas.drawText("[" + context.getString(ResourceIds2.noElevationData) + "]", width / 2f, height / 2f, axisRenderer.textPaint)
            return
        }
    }

    /**
     * Zero sizes are ignored. The chart keeps the width left after startOffset and endOffset (600
     * px with 40 and 20 gives 540) and the height left after totalWidth and halfSpacing; the route
     * is then built again from geoPoints, if any.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == 0 || h == 0) return
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        val pxWidth = (viewWidth - axisRenderer.startOffset - axisRenderer.endOffset).toInt()
        val pxHeight = (viewHeight - axisRenderer.totalWidth - axisRenderer.halfSpacing).toInt()
        vc.setSize(pxWidth, pxHeight)

        if (geoPoints != null) loadDataSet(callback)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked

        when (action) {
            MotionEvent.ACTION_POINTER_DOWN -> {}
            MotionEvent.ACTION_DOWN -> Unit
            MotionEvent.ACTION_POINTER_UP -> {}
            MotionEvent.ACTION_CANCEL -> Unit
            MotionEvent.ACTION_MOVE -> Unit
            MotionEvent.ACTION_UP -> Unit
        }

        return super.onTouchEvent(ev)
    }

    fun copyDataFrom(other: View) {
        // The other view must be an ElevationProfileView with a route; the same Route object is
        // shared and no callback is set.
        val source = other as ElevationProfileView
        setDataSet(source.elevationDataSet!!, null)
    }

    /**
     * Set the route-object
     */
    fun setDataSet(elevationDataSet: Route, cb: Route.RouteCallback?) {
        // Unlike setGeoPoints nothing is loaded: the route is used as given, and vc.setData may at
        // once compute the scale and call cb.
        this.elevationDataSet = elevationDataSet
        trackPoints = elevationDataSet.segments
        callback = cb
        callbackDone = false
        vc.setData(elevationDataSet.totalDistance, elevationDataSet.minElevation, elevationDataSet.maxElevation)
        dataReady = true
    }

    /**
     * Set the geopoints to build the route (i.e. track) to display as elevation data.
     */
    fun setGeoPoints(data: List<AGeoPoint>, cb: Route.RouteCallback?) {
        // The route is built asynchronously; drawing waits for its onFinished.
        geoPoints = data
        callback = cb
        callbackDone = false
        loadDataSet(cb)
    }

    companion object {}

    /**
     * Runs after the field initializers above, so it can assign the vals declared without a value
     * and adjust decimalFormat.
     */
    init {
        fillPaint.isAntiAlias = true
        fillPaint.color = "#cc6666cc".toColorInt()
        fillPaint.style = Paint.Style.FILL_AND_STROKE

        linePaint.isAntiAlias = true
        linePaint.color = "#ff3333cc".toColorInt()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = resources.getDimension(BaseDimenRes.lineWidth)
        linePaint.strokeJoin = Paint.Join.ROUND
        linePaint.strokeCap = Paint.Cap.ROUND

        bandPaint.isAntiAlias = true
        bandPaint.style = Paint.Style.FILL
        bandPaint.color = "#884444aa".toColorInt()

        axisRenderer = GuidePaints(context, attrs)
        vc = ViewportScale()

        // Starting values that the first tick and first crosshair call are compared against.
        lastTickY = Float.MIN_VALUE
        lastDist = Double.MIN_VALUE
        autoAdjustXYScale = true
        xyScaleMax = 100.0

        setBackgroundColor(0)

        circleRadius = resources.getDimension(DimenRes.pointRadius)

        decimalFormat.setDecimalSeparatorAlwaysShown(false)

        // In the layout editor a sample point list is loaded so the preview shows a profile.
        if (isInEditMode) {
            geoPoints = listOf(
                AGeoPoint(50.0, 7.0, 80f),
                AGeoPoint(50.1, 7.1, 91f),
                AGeoPoint(50.2, 7.1, 123f),
                AGeoPoint(50.2, 7.2, 111f),
                AGeoPoint(50.25, 7.25, 98f),
                AGeoPoint(50.3, 7.28, 132f)
            )

            loadDataSet(null)
        }
    }


}
