package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import androidx.compose.runtime.internal.StabilityInferred
import com.miberen.mapapp.ui.AxisView.DrawConfig.AggregateType
import app.util.AppLog
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * A view that renders an X- and Y-Axis and can create line graphs.
 *
 * @param context the context
 * @param attrs attrs
 *
 */
@StabilityInferred(parameters = 0)
class AxisView(context: Context, attrs: AttributeSet?) : BufferedView(context, attrs) {

    interface LabelProvider {
        fun accepts(value: Float): Boolean
        fun format(value: Float): String
    }

    open class DefaultLabelProvider : LabelProvider {
        override fun accepts(value: Float) = true
        override fun format(value: Float) = value.toString()
    }

    /**
     * Each series is drawn with its own paint. When fill is true, the series is painted as a
     * closed area instead of a line.
     */
    class DrawConfig(val type: AggregateType, val paint: Paint, val fill: Boolean = false) {
        /**
         * Defines how the Y values are aggregated for each X position when a series that is not filled
         * has at least as many values as the plot is wide.
         */
        enum class AggregateType {
            SIMPLE, AVG, MIN, MAX, BAR
        }
    }

    private var drawConfigs: List<DrawConfig>? = null
    private var autoScaleY = false //FIXME make configurable
    private var path: Path? = null

    private var xMin = 0f
    private var xMax = 1f
    private var yMin = 0f
    private var yMax = 1f

    private var lastWidth = 0f
    private var lastHeight = 0f
    private var plotWidth = 0
    private var plotHeight = 0

    private var xScale = 0f
    private var yScale = 0f

    private var viewLabel: String? = null
    private var values = ArrayList<PointF>()

    val avRes = GuidePaints(context, attrs)

    private val drawFrame = true
    var xLabelProvider: LabelProvider = DefaultLabelProvider()
    var yLabelProvider: LabelProvider = DefaultLabelProvider()

    private val step = 1

    val xAxisExtraLabels = ArrayList<Float>()
    val yAxisExtraLabels = ArrayList<Float>()

    private var showXAxisLabels = true
    private var showYAxisLabels = true

    private val labels = ArrayList<MarkerLabel>()

    private var maxLabelCount = 1

    override val bgColor: Int
        get() = avRes.lineColor

    /**
     * Set the data points and the drawing config.
     *
     * @param values the x/y coordinated values
     * @param drawConfigs the drawing configurations
     */
    fun setData(values: ArrayList<PointF>, vararg drawConfigs: DrawConfig) {
        this.values = values
        this.drawConfigs = drawConfigs.toList()

        var yMax = -Float.MAX_VALUE
        var xMax = -Float.MAX_VALUE
        var yMin = Float.MAX_VALUE
        var xMin = Float.MAX_VALUE

        // If values is empty, the mins stay at Float.MAX_VALUE and the maxes at -Float.MAX_VALUE.
        // Drawing skips empty data anyway.
        for (value in values) {
            xMin = min(value.x, xMin)
            yMin = min(value.y, yMin)

            xMax = max(value.x, xMax)
            yMax = max(value.y, yMax)
        }

        this.xMin = xMin
        // A max of 0 is replaced by 1 because updateLayout divides by xMax and yMax. For example,
        // plotWidth 400 divided by 0 would give an infinite scale.
        this.xMax = if (xMax == 0f) 1f else xMax
        this.yMin = yMin
        this.yMax = if (yMax == 0f) 1f else yMax

        // The shared path is only created here, never cleared. drawFilledArea returns early while
        // it is null.
        if (drawConfigs.isNotEmpty()) {
            for (cfg in drawConfigs) {
                if (cfg.fill) {
                    path = Path()
                    break
                }
            }
        }

        AppLog.log("xMin: $xMin")

        // This has no effect before the view has a size. onSizeChanged recomputes the scales once
        // it does.
        updateLayout(width, height)
        sthChanged = true
    }

    /**
     * Add a new marker label at the specific coordinate (the axis view internal coordinate)
     * @param ctx the context
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the [MarkerLabel] instance.
     */
    fun addLabel(ctx: Context, x: Float, y: Float): MarkerLabel {
        return MarkerLabel(ctx, x, y).apply {
            labels.add(this)
        }
    }

    override fun drawContent(canvas: Canvas) {
        if (values.isNotEmpty()) {
            val count = values.size
            if (drawConfigs == null) {
                // Without draw configs, a single line is drawn with guidePaint.
                if (count >= 2) {
                    var startP = values[0]
                    var prevX = toScreenX(startP.x)
                    var prevY = toScreenY(startP.y)
                    try {
                        val nStep = step
                        for (i in nStep until count step nStep) {
                            val endP = values[i]
                            val nextX = toScreenX(endP.x)
                            val nextY = toScreenY(endP.y)
                            canvas.drawLine(prevX, prevY, nextX, nextY, avRes.guidePaint)
                            prevX = nextX
                            prevY = nextY
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        AppLog.logError(e)
                    }

                }
            } else {
                if (count >= 2) {
                    // With fewer points than plot pixels, every point is connected. Otherwise
                    // drawSeries reduces the points to one aggregated value per pixel step.
                    if (count < plotWidth) {
                        val configsCount = drawConfigs!!.size
                        if (configsCount > 0) {
                            for (i in 0 until configsCount) {
                                val dc = drawConfigs!![i]
                                if (dc.fill)
                                    drawFilledArea(canvas, dc)
                                else {
                                    var startP = values[0]
                                    var prevX = toScreenX(startP.x)
                                    var prevY = toScreenY(startP.y)
                                    try {
                                        val nStep = step
                                        for (i in nStep until count step nStep) {
                                            val endP = values[i]
                                            val nextX = toScreenX(endP.x)
                                            val nextY = toScreenY(endP.y)
                                            canvas.drawLine(prevX, prevY, nextX, nextY, dc.paint)
                                            prevX = nextX
                                            prevY = nextY
                                        }
                                    } catch (e: IndexOutOfBoundsException) {
                                        AppLog.logError(e)
                                    }

                                }
                            }
                        }
                    } else {
                        drawSeries(canvas)
                    }
                }
            }
            drawAxes(canvas)

            viewLabel?.let {
                val x = width / 2f
                val y = 2 * avRes.halfSpacing + avRes.textPaint.textSize
                canvas.drawText(it, x, y, avRes.textPaint)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Markers are drawn after super.onDraw, so they end up on top of whatever it paints.
        labels.forEach {
            if (it.visible) {
                val x = toScreenX(it.x)
                val y = toScreenY(it.y)

                var hAlign = HorizontalAlign.CENTER
                var vAlign = VerticalAlign.TOP
                // Markers near the top or the side edges flip their alignment so the label stays
                // inside the view.
                if (y <= it.totalHeight) {
                    vAlign = VerticalAlign.BOTTOM
                }
                if (x <= avRes.startOffset + it.totalHeight) {
                    hAlign = HorizontalAlign.RIGHT
                } else if (x >= avRes.startOffset + plotWidth - it.totalHeight) {
                    hAlign = HorizontalAlign.LEFT
                }

                with(it.view) {
                    setAlignment(hAlign, vAlign)
                    draw(canvas, x, y, 0f)
                }

                canvas.drawCircle(x, y, avRes.baseSpacing, avRes.linePaint)
                canvas.drawPoint(x, y, avRes.linePaint)
            }
        }
    }

    /**
     * Draw the different series.
     */
    private fun drawSeries(canvas: Canvas) {
        val configsCount = drawConfigs!!.size
        if (configsCount > 0) {
            // One step per plot pixel, measured from 0. For example, xMax 1000 and plotWidth 500
            // give dx 2 and a half-window of 1.
            val dx = xMax / plotWidth
            val diff = dx * 0.5f

            for (i in 0 until configsCount) {
                val dc = drawConfigs!![i]

                if (dc.fill) {
                    drawFilledArea(canvas, dc)
                } else {
                    var currXVal = 0f
                    var currX = toScreenX(currXVal)
                    // The first point aggregates the values within half a step on both sides of x
                    // = 0.
                    var currY = toScreenY(aggregate(currXVal - diff, currXVal + diff, dc.type))

                    currXVal += dx
                    while (currXVal < xMax) {
                        val nextX = toScreenX(currXVal)

                        val nextY = toScreenY(aggregate(currXVal - diff, currXVal + dx, dc.type))
                        canvas.drawLine(currX, currY, nextX, nextY, dc.paint)

                        currXVal += dx
                        currX = nextX
                        currY = nextY
                    }
                }
            }
        }
    }

    /**
     * Draw the X and Y Axis.
     * On the X-Axis, if set, the data-min and the data-max value will be annotated.
     * On the Y-Axis, if set, the data-min and the data-max value will be annotated.
     * Extra labels of both axes are drawn with guide lines.
     */
    private fun drawAxes(canvas: Canvas) {
        val xZero = toScreenX(0f)
        val xMin = toScreenX(xMin)
        val xMax = toScreenX(xMax)

        val yZero = toScreenY(0f)
        val yMin = toScreenY(yMin)
        val yMax = toScreenY(yMax)

        // If the data does not start at 0, the segment from the origin to yMin is drawn with
        // avRes.drawLine, a guide line along yMin is added, and only yMin..yMax gets the solid
        // axis.
        if (this.yMin == 0f) {
            canvas.drawLine(xZero, yZero, xZero, yMax, avRes.linePaint)
        } else {
            avRes.drawLine(canvas, xZero, yZero, xZero, yMin)
            canvas.drawLine(xZero, yMin, xZero, yMax, avRes.linePaint)
            avRes.drawLine(canvas, xZero, yMin, xMax, yMin)
        }
        if (showYAxisLabels) {
            drawYLabel(canvas, this.yMin)
            drawYLabel(canvas, this.yMax)
        }

        if (this.xMin == 0f) {
            canvas.drawLine(xZero, yZero, xMax, yZero, avRes.linePaint)
        } else {
            avRes.drawLine(canvas, xZero, yZero, xMin, yZero)
            canvas.drawLine(xMin, yZero, xMax, yZero, avRes.linePaint)
            avRes.drawLine(canvas, xMin, yZero, xMin, yMax)
        }
        if (showXAxisLabels) {
            if (this.yMin >= 0) { // only draw the x min label if the y min is 0 or greater
                drawXLabel(canvas, this.xMin)
            }
            drawXLabel(canvas, this.xMax)
        }

        if (drawFrame) {
            if (this.yMax > 0) { // without positive Y axisLabel there is no 'top' of graph
                if (showYAxisLabels) {
                    avRes.drawLine(canvas, xZero, yMax, xMax, yMax)
                }
            }
            avRes.drawLine(canvas, xMax, yZero, xMax, yMax)
        }

        val xCount = xAxisExtraLabels.size
        for (i in 0 until xCount) {
            val value = xAxisExtraLabels[i]
            val x = toScreenX(value)
            // After the first label, a label is only drawn when its screen coordinate is more than
            // one text size away from 0.
            if (i == 0 || abs(0f - x) > avRes.labelPaint.textSize) {
                drawXLabel(canvas, value)
                avRes.drawLine(canvas, x, yZero, x, yMax)
            }
        }

        val yCount = yAxisExtraLabels.size
        for (i in 0 until yCount) {
            val value = yAxisExtraLabels[i]
            val y = toScreenY(value)
            if (i == 0 || abs(0f - y) > avRes.labelPaint.textSize) {
                drawYLabel(canvas, value)
                avRes.drawLine(canvas, xZero, y, xMax, y)
            }
        }
    }

    /**
     * Draw the label bottom centered on the X Axis.
     */
    private fun drawXLabel(canvas: Canvas, xVal: Float) {
        if (xLabelProvider.accepts(xVal) == false) {
            return
        }

        val label = xLabelProvider.format(xVal)
        val yZero = toScreenY(0f)
        val x = toScreenX(xVal)
        canvas.drawLine(x, yZero, x, yZero + avRes.dashLength, avRes.linePaint)
        val y = yZero + avRes.labelPaint.textSize + avRes.dashLength + avRes.topPad
        // labelPaint is shared by X and Y labels, so its alignment is set again before every draw.
        avRes.labelPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(label, x, y, avRes.labelPaint)
    }

    /**
     * Draw the label right aligned on the Y Axis.
     */
    private fun drawYLabel(canvas: Canvas, yVal: Float) {
        if (yLabelProvider.accepts(yVal) == false) {
            return
        }

        val label = yLabelProvider.format(yVal)
        val y = toScreenY(yVal)
        val xZero = toScreenX(0f)
        canvas.drawLine(xZero - avRes.dashLength, y, xZero, y, avRes.linePaint)
        val x = xZero - avRes.dashLength - avRes.bottomPad
        // Adding a third of the text size moves the baseline down so the text sits roughly
        // centered on the tick.
        val yPos = y + avRes.labelPaint.textSize / 3
        avRes.labelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(label, x, yPos, avRes.labelPaint)
    }

    /**
     * Calculate the optimal step size for the Y-Axis to present.
     *
     * @param pw plot width
     * @param ph plot height
     * @param xMax the max X value
     * @param yMax the max Y value
     * @param nMax no more than n steps
     * @return An instance of [AxisStep].
     */
    private fun computeAxisStep(pw: Int, ph: Int, xMax: Float, yMax: Float, nMax: Int): AxisStep {
        return AxisStep().apply {
            val px = pw.toFloat()
            val py = ph.toFloat()
            val dx = xMax / px
            val dy = yMax
            // count = clamp(ceil(ph * dx / yMax), 1, nMax). For example, ph 300, pw 500, xMax 1000
            // and yMax 100 give dx 2 and count 6.
            count = min(max(1.0, ceil((py * dx / dy).toDouble())), nMax.toDouble()).toInt()
            // An odd count above 1 is raised to the next even number, so it can exceed nMax by
            // one.
            if (count > 1 && (count % 2 != 0))
                count += 1
            // The resulting yMax makes one Y unit span count times the pixels of one X unit, which
            // is shown as "1:count". With the numbers above, yMax = 300 * 2 / 6 = 100.
            this.yMax = py * (dx / count)
        }
    }


    /**
     * Aggregate the Y values with the given style:
     * <ul>
     *     <li>AVG</li>
     *     <li>MIN</li>
     *     <li>MAX (also used for BAR)</li>
     * </ul>
     *
     * @param sX the start x position
     * @param eX the end x position
     * @param type the [DrawConfig]. [AggregateType]
     * @return the aggregated Y value.
     */
    private fun aggregate(sX: Float, eX: Float, type: DrawConfig.AggregateType): Float {
        val n = values.size
        var startIdx = -1
        var endIdx = -1
        // This assumes values are sorted by ascending x. The loop stops once both the first x >=
        // sX and an x >= eX have been found.
        for (i in 0 until n) {
            with(values[i]) {
                if (startIdx == -1 && (x >= sX)) {
                    startIdx = i
                }
                if (x >= eX) {
                    endIdx = i
                }
            }

            if (startIdx != -1 && endIdx != -1)
                break
        }

        // A window outside the data falls back to the first or the last point.
        if (startIdx == -1) {
            startIdx = 0
        }
        if (endIdx == -1) {
            endIdx = n - 1
        }
        if (startIdx == endIdx) {
            return values[startIdx].y
        }

        // The index ranges exclude endIdx. SIMPLE is not handled separately and falls back to the
        // average.
        return when (type) {
            AggregateType.AVG -> averageY(startIdx, endIdx)
            AggregateType.MAX, AggregateType.BAR -> maxY(startIdx, endIdx)
            AggregateType.MIN -> minY(startIdx, endIdx)
            else -> averageY(startIdx, endIdx)
        }
    }

    /**
     * Update the internal layout, computing the target width and height for the plot area.
     */
    private fun updateLayout(w: Int, h: Int) {
        if (width != 0 && height != 0) {
            lastWidth = w.toFloat()
            lastHeight = h.toFloat()

            // The plot area is the view size minus the reserved label and padding margins from
            // avRes.
            plotWidth = (width - (avRes.startOffset + avRes.endOffset)).toInt()
            plotHeight = (height - (avRes.halfSpacing + avRes.totalWidth)).toInt()

            if (autoScaleY) {
                val res = computeAxisStep(plotWidth, plotHeight, xMax, yMax, maxLabelCount)
                val txt = "1:${res.count}"
                setViewLabel(txt)
                if (res.yMax != yMax) {
                    yMax = res.yMax
                }
            }

            // For example, plotWidth 400 with xMin 0 and xMax 200 gives 2 pixels per unit. A
            // nonzero min spreads xMin..xMax over the width minus sideSpacing.
            xScale = if (xMin == 0f) plotWidth / xMax else (plotWidth - avRes.sideSpacing) / (xMax - xMin)
            yScale = if (yMin == 0f) plotHeight / yMax else (plotHeight - avRes.strokeSpacing) / (yMax - yMin)
            // If yMax equals a nonzero yMin, the division gives an infinite scale, so 1 is used
            // instead.
            if (yScale.isInfinite()) {
                yScale = 1f
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != 0 && h != 0) {
            updateLayout(width, height)
        }
    }

    /**
     * Paint the values as filled area.
     * The outline starts at the origin, follows the values and is closed towards the X axis.
     */
    private fun drawFilledArea(canvas: Canvas, config: DrawConfig) {
        val values = this.values
        val path = path ?: return
        val n = values.size
        if (n < 2) return
        path.reset()

        var start = values[0]
        // The outline starts at the screen origin, runs through every point, and drops back to y =
        // 0 at the last x before closing.
        var x0 = toScreenX(0f)
        var y0 = toScreenY(0f)
        path.moveTo(x0, y0)

        x0 = toScreenX(start.x)
        y0 = toScreenY(start.y)
        path.lineTo(x0, y0)
        try {
            val nStep = step
            for (i in nStep until n step nStep) {
                val p = values[i]
                x0 = toScreenX(p.x)
                y0 = toScreenY(p.y)
                path.lineTo(x0, y0)
            }
            y0 = toScreenY(0f)
            path.lineTo(x0, y0)
            path.close()
            canvas.drawPath(path, config.paint)
        } catch (anpe: IndexOutOfBoundsException) {
            AppLog.logError(anpe)
        }
    }

    /**
     * Change the line color.
     */
    fun setLineColor(color: Int) {
        avRes.guidePaint.color = color
    }

    fun setViewLabel(t: String) {
        viewLabel = t
        sthChanged = true
    }

    fun setViewLabelTextSize(size: Float) {
        avRes.textPaint.textSize = size
        sthChanged = true
    }

    /**
     * Convert the X-Value from the internal data format to the screen coordinate.
     */
    private fun toScreenX(x: Float): Float {
        // Values below xMin, beyond float noise, are mapped from 0 without the side spacing, so
        // the origin still lands at startOffset. Otherwise x is shifted by xMin and placed after
        // sideSpacing.
        return when (xMin == 0f || (x < xMin && abs(x - xMin) > 0.00001)) {
            true -> xScale * x + avRes.startOffset
            else -> xScale * (x - xMin) + avRes.startOffset + avRes.sideSpacing
        }
    }

    /**
     * Convert the Y-Value from the internal data format to the screen coordinate.
     */
    private fun toScreenY(y: Float): Float {
        return when (yMin == 0f || (y < yMin && abs(y - yMin) > 0.00001)) {
            // Screen Y grows downward, so the value is subtracted from the height. totalWidth is
            // the band reserved below the axis.
            true -> lastHeight - yScale * y - avRes.totalWidth
            else -> lastHeight - yScale * (y - yMin) - avRes.totalWidth - avRes.strokeSpacing
        }
    }

    /**
     * Aggregate the Y values by building the average Y value from the given range.
     */
    private fun averageY(sIdx: Int, eIdx: Int): Float {
        var sum = 0f
        for (i in sIdx until eIdx) {
            sum += values[i].y
        }
        return sum / (eIdx - sIdx)
    }

    /**
     * Aggregate the Y values by geting the max Y value from the given range.
     */
    private fun maxY(sIdx: Int, eIdx: Int): Float {
        var max = -Float.MAX_VALUE
        for (i in sIdx until eIdx) {
            val currY = values[i].y
            if (currY > max)
                max = currY
        }
        return max
    }

    /**
     * Aggregate the Y values by geting the min Y value from the given range.
     */
    private fun minY(sIdx: Int, eIdx: Int): Float {
        var min = Float.MAX_VALUE
        for (i in sIdx until eIdx) {
            val currY = values[i].y
            if (currY < min) {
                min = currY
            }
        }
        return min
    }

    private class AxisStep {
        var yMax = 0f
        var count: Int = 0

        override fun toString() = "n=$count, yMax=$yMax"
    }
}
