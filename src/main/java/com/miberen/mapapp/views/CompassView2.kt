package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import app.resources.AppResources
import app.resources.AppResources.StyleableIds
import com.miberen.mapapp.AppResources2
import app.util.GeoUtils
import app.util.LocationUpdater
import app.util.UnitFormatter
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.ArrowCallout
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.LabelRenderer
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A compass view that shows the current rotation around the compass' z-axis as screen alignment as
 * well as the course to the destination.
 */
class CompassView2(context: Context, attrs: AttributeSet?) :
    BearingIndicatorView(context, attrs, true), CompassListener {
    /**
     * The degree and mil scales share one layout. The window spans half a turn, with a major tick
     * every MAJOR_TICK_INTERVAL. In degrees that leaves two minor ticks between majors (30/10),
     * and in mil three (800/200).
     */
    companion object Helper {
        private const val AZIMUTH_RANGE_DEGREES = 360
        private const val AZIMUTH_RANGE_MIL = 6400
        private const val TICK_INTERVAL_DEGREES = 10
        private const val MAJOR_TICK_INTERVAL_DEGREES = 30
        private const val TICK_INTERVAL_MIL = 200
        private const val MAJOR_TICK_INTERVAL_MIL = 800
        /**
         * compactLabels turns on when the shorter view side is below this many stroke widths. For
         * example, a 2 px stroke gives a 300 px threshold.
         */
        private const val COMPACT_PIXEL_THRESHOLD = 150
    }

    /**
     * Last azimuth in degrees, in (-360, 360) as set by setOrientation.
     */
    private var heading = 0f
    /**
     * The azimuth is split into a multiple of the major interval (majorOffset) and the remainder
     * (minorOffset), in the unit milMode selected at that moment.
     */
    private var majorOffset = 0
    private var minorOffset = 0

    private var courseAngle: Float = 0.0f
    private var hasCourse: Boolean = false
    /**
     * This is refreshed only in onDraw, and setOrientation reads the value from the last draw.
     * After a unit switch, the offsets follow only once a draw has happened.
     */
    private var milMode: Boolean = false
    private var compactLabels = false

    //view dimensions in px
    private var viewWidth = 0f
    private var viewHeight = 0f

    // stroke width of some elements
    private val strokeWidth: Float

    private var leftEdge = 0f
    private var rightEdge: Float = 0f

    // paints for drawing onto the canvas
    private val majorTickPaint: Paint

    // get the paint for center line and minor ticks (default color is light gray)
    private var minorTickColor = "#ffcccccc".toColorInt()
    private var majorTickColor = "#ffaaaaaa".toColorInt()

    // color of the course marker
    private val courseMarkerColor =
        ContextCompat.getColor(context, AppResources2.ColorRes.courseMarkerColor)
    private val northMarkerColor = Color.parseColor("#ffff1313")

    private var labelTextSize = 16f

    private val showCenterMarker = true

    private val minorTickLength: Float = resources.getDimension(AppResources2.DimenRes.minorTickLength)
    private val majorTickLength: Float = resources.getDimension(AppResources2.DimenRes.majorTickLength)
    private val minorTickPaint: Paint
    private val markerRadius = resources.getDimension(AppResources2.DimenRes.markerRadius)
    private val formatter = DecimalFormat("####")

    private var background: Drawable? = null

    private val labelPaint: Paint
    private val markerPaint: Paint

    private val labelCache = HashMap<String, ArrowCallout>()


    init {
        strokeWidth = resources.getDimension(AppResources2.DimenRes.thinStrokeWidth)
        background = ContextCompat.getDrawable(context, AppResources.ResourceIdsC.compassOverlay)

        // Attributes are read before the paints are built so that the tick colors they set end up
        // in the paints.
        if (null != attrs)
            applyAttributes(attrs)

        val r = resources

        majorTickPaint = Paint().apply {
            color = majorTickColor
            strokeWidth = r.getDimension(AppResources2.DimenRes.thinStrokeWidth)
            textAlign = Align.CENTER
            typeface = Typeface.MONOSPACE
            // onSizeChanged replaces this with a size derived from the view dimensions.
            textSize = r.getDimension(AppResources2.DimenRes.markerRadius)
        }

        minorTickPaint = Paint().apply {
            color = minorTickColor
            strokeWidth = r.getDimension(AppResources2.DimenRes.thinStrokeWidth)
        }

        labelPaint =  Paint().apply {
            color = minorTickColor
            isAntiAlias = true
            strokeWidth = r.getDimension(AppResources2.DimenRes.labelStrokeWidth)
            textAlign = Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        markerPaint = Paint().apply {
            color = courseMarkerColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = r.getDimension(AppResources2.DimenRes.smallOffset)
        }
    }

    /**
     * milMode and compactLabels are not copied; onDraw and onSizeChanged recompute them.
     */
    override fun copyFrom(other: View) {
        if (other is CompassView2) {
            registerSensorListener = other.registerSensorListener
            heading = other.heading
            majorOffset = other.majorOffset
            minorOffset = other.minorOffset
            courseAngle = other.courseAngle
            hasCourse = other.hasCourse
        }
    }

    private fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, StyleableIds.CompassScale).apply {
            background = getDrawable(StyleableIds.CompassScale_background)
            minorTickColor = getColor(StyleableIds.CompassScale_minorTickColor, minorTickColor)
            majorTickColor = getColor(StyleableIds.CompassScale_majorTickColor, majorTickColor)
            recycle()
        }
    }

    /**
     * Normalize the azimuth angle to a positive degree value.
     * @param aDegree A "raw" degree value that may be negative.
     * @return The angle plus 360 if it is negative, otherwise the angle modulo 360.
     */
    private fun normalizeDegrees(aDegree: Int) : Int {
        // A single +360 maps only inputs from -360 upward into [0, 360). For example, -30 becomes
        // 330 and 390 becomes 30.
        return when {
            aDegree < 0  -> aDegree + AZIMUTH_RANGE_DEGREES
            else    -> aDegree % AZIMUTH_RANGE_DEGREES
        }
    }

    /**
     * Draw the compass on the given canvas.
     * @param canvas The [Canvas] to draw on.
     */
    override fun onDraw(canvas: Canvas) {
        // compass unit 10 uses the degree scale, any other unit the mil scale
        milMode = UnitFormatter.compassUnit != 10

        // The scale is drawn first so the border lines, course marker and overlay land on top of
        // it.
        if (milMode)
            drawMilScale(canvas)
        else
            drawDegreeScale(canvas)

        //draw top line
        canvas.drawLine(0f, 0f, viewWidth, 0f, minorTickPaint)
        //draw bottom line
        canvas.drawLine(0f, viewHeight, viewWidth, viewHeight, minorTickPaint)
        //draw center line
        canvas.drawLine(viewWidth / 2f, 0f, viewWidth / 2f, viewHeight, minorTickPaint)

        if (hasCourse) {
            drawCourseMarker(canvas)
        }

        // The overlay covers the ticks and course marker beneath it. The center indicator is drawn
        // last so it stays visible above the overlay.
        background?.let {
            it.setBounds(0, 0, viewWidth.toInt(), viewHeight.toInt())
            it.draw(canvas)
        }
        if (showCenterMarker)
            drawIndicator(canvas)
    }

    /**
     * Calculate the x-coordinate for the given heading angle.
     * @param heading The angle of the heading in degrees.
     * @return The x-coordinate of the given heading
     */
    private fun headingToX(heading: Float): Float {
        // Float % keeps the sign of the dividend, so the +540 and second % bring the difference
        // into [-180, 180). Example: course 10 with heading 350 gives -340, then 200, then 20.
        val diff = ((heading - this.heading) % AZIMUTH_RANGE_DEGREES + AZIMUTH_RANGE_DEGREES * 1.5f) % AZIMUTH_RANGE_DEGREES - AZIMUTH_RANGE_DEGREES / 2f
        // The view spans 180° centered on the heading. A diff of -90 maps to x 0, 0 to
        // viewWidth/2, and +90 to viewWidth.
        return (diff + 90f) * (viewWidth/ (AZIMUTH_RANGE_DEGREES/2.0f))
    }

    /**
     * Draw the course marker circle, clamped to the view bounds.
     * @param canvas The [Canvas] to draw on.
     */
    private fun drawCourseMarker(canvas: Canvas) {
        // dstX ranges from -viewWidth/2 to 1.5*viewWidth, because a course up to 180° away is
        // still mapped.
        val dstX = headingToX(courseAngle)

        // A marker past either edge is pinned inside the view in northMarkerColor. A visible one
        // reverts to courseMarkerColor, so every branch must set the color.
        val cX = when {
            dstX - markerRadius < 0f -> {
                markerPaint.color = northMarkerColor
                markerRadius
            }
            dstX + markerRadius > canvas.width -> {
                val x = canvas.width - markerRadius
                markerPaint.color = northMarkerColor
                x
            }
            else -> {
                markerPaint.color = courseMarkerColor
                dstX
            }
        }
        canvas.drawCircle(cX, 12f, markerRadius, markerPaint)
    }

    /**
     * Calculate the x-coordinate for the given angle.
     * @param angle An angle in degrees.
     * @return The corresponding pixel coordinates for the angle as x-axis values.
     */
    private fun degreeToX(angle: Int) : Float {
        // Angle 0 is the view center: -90 maps to 0 and 90 to viewWidth.
        return (angle + AZIMUTH_RANGE_DEGREES / 4) * (viewWidth / (AZIMUTH_RANGE_DEGREES / 2.0f))
    }

    private fun milToX(angle: Int) : Float {
        // Same layout in mil: -1600 maps to 0 and 1600 to viewWidth.
        return (angle + AZIMUTH_RANGE_MIL / 4f) * (viewWidth / (AZIMUTH_RANGE_MIL / 2f))
    }

    /**
     * Draw the labels for a degree marker.
     * This either draws a cardinal value or the degree value. If in compact mode, labels starting
     * with '0' lose their last character.
     *
     * The given y-coordinate is the center of the label.
     *
     * @param canvas The [Canvas] to draw on.
     * @param dAngle The angle value of the tick mark in degrees; it may be negative.
     * @param x The x-coordinate of the label center.
     * @param y The y-coordinate of the label center.
     */
    private fun drawDegreeLabel(canvas: Canvas, dAngle: Int, x:Float, y: Float) {
        val normDegrees = normalizeDegrees(dAngle)

        // Multiples of 90° get a compass point name drawn with labelPaint instead of a number.
        if (normDegrees % (TICK_INTERVAL_DEGREES * 9) == 0) {
            labelPaint.color = if (normDegrees == 0) mainMarkerNorthColor else mainMarkerColor
            // The baseline moves down a third of the text size so the text sits roughly centered
            // on y.
            canvas.drawText(UnitFormatter.compassPoint(normDegrees.toFloat()), x, y + labelTextSize / 3, labelPaint)
        } else {
            var label = GeoUtils.toDisplayValue(normDegrees).toString()
            if (compactLabels && label.startsWith('0'))
                label = label.substring(0, label.length - 1)
            canvas.drawText(label, x, y + 3f, majorTickPaint)
        }
    }

    /**
     * Draw the labels for a mil marker.
     * This either draws a cardinal value or the mil value.
     *
     * The given y-coordinate is the center of the label.
     *
     * @param canvas The [Canvas] to draw on.
     * @param mAngle The angle value of the tick mark in mil; it may be negative.
     * @param x The x-coordinate of the label center.
     * @param y The y-coordinate of the label center.
     */
    private fun drawMilLabel(canvas: Canvas, mAngle: Int, x:Float, y: Float) {
        val dAngle = normalizeDegrees(LocationUpdater.converter.milToDegrees(mAngle).toInt())
        // The cardinal test runs on degrees, so mil ticks at a quarter turn show a compass point
        // like the degree scale does.
        if (dAngle % (TICK_INTERVAL_DEGREES * 9) == 0) {
            labelPaint.color = if (dAngle == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawText(UnitFormatter.compassPoint(dAngle.toFloat()), x, y + labelTextSize / 3, labelPaint)
        } else {
            val label = formatKey(mAngle)

            // Labels are built once per formatted text and reused. A cached label keeps the text
            // size and colors majorTickPaint had when it was created.
            val arrow: ArrowCallout = if (!labelCache.containsKey(label)) {
                TextLabel(context, label, majorTickPaint.textSize, majorTickPaint.color, Color.BLACK,
                    HorizontalAlign.CENTER, VerticalAlign.CENTER, strokeWidth).apply {
                    backgroundStyle = LabelRenderer.BubbleShape.None
                    labelCache[label] = this
                }
            } else labelCache[label] as TextLabel
            arrow.draw(canvas, x, y + 3f, 90f)
        }
    }

    /**
     * Draws each major tick and its minor ticks for degree mode.
     *
     * @param canvas The [Canvas] to draw on.
     */
    private fun drawDegreeScale(canvas: Canvas) {
        // Seven majors from -90 to 90 cover the window. Each is shifted left by minorOffset and
        // labelled majorOffset + angle. Example: at heading 47, the "30" label sits 17° left of
        // center.
        for (angle in -(AZIMUTH_RANGE_DEGREES/4)..AZIMUTH_RANGE_DEGREES/4 step MAJOR_TICK_INTERVAL_DEGREES) {
            drawDegreeTicks(canvas, angle)
            val x = degreeToX(angle - minorOffset)
            drawDegreeLabel(canvas, majorOffset + angle, x, viewHeight/2f)
        }
    }

    /**
     * Draws each major tick and its minor ticks for mil mode.
     *
     * @param canvas The [Canvas] to draw on.
     */
    private fun drawMilScale(canvas: Canvas) {
        // Five majors from -1600 to 1600 mil, shifted and labelled the same way as the degree
        // scale.
        for (angle in -(AZIMUTH_RANGE_MIL/4)..AZIMUTH_RANGE_MIL/4 step MAJOR_TICK_INTERVAL_MIL) {
            drawMilTicks(canvas, angle)
            val x = milToX(angle - minorOffset)
            drawMilLabel(canvas, majorOffset + angle, x, viewHeight/2f)
        }
    }

    /**
     * Draw minor- and major tick marks for a degree value at the top and bottom.
     *
     * @param canvas The [Canvas] to draw on.
     * @param angle The angle the tick mark represents
     */
    private fun drawDegreeTicks(canvas: Canvas, angle: Int) {
        // Minor ticks fall at angle+10 and angle+20; the next major draws angle+30 itself.
        for (mAngle in angle+TICK_INTERVAL_DEGREES until angle+MAJOR_TICK_INTERVAL_DEGREES step TICK_INTERVAL_DEGREES) {
            val x = degreeToX(mAngle - minorOffset)
            canvas.drawLine(x, 0f, x, minorTickLength, minorTickPaint)
            canvas.drawLine(x, viewHeight, x, viewHeight - minorTickLength, minorTickPaint)
        }
        val x = degreeToX(angle - minorOffset)
        canvas.drawLine(x, 0f, x, majorTickLength, majorTickPaint)
        canvas.drawLine(x, viewHeight, x, viewHeight - majorTickLength, majorTickPaint)
    }

    /**
     * Draw minor- and major tick marks for a mil value at the top and bottom.
     *
     * @param canvas The [Canvas] to draw on.
     * @param angle The angle the tick mark represents
     */
    private fun drawMilTicks(canvas: Canvas, angle: Int) {
        // Minor ticks fall at angle+200, +400 and +600.
        for (mAngle in angle+TICK_INTERVAL_MIL until angle+MAJOR_TICK_INTERVAL_MIL step TICK_INTERVAL_MIL) {
            val x = milToX(mAngle - minorOffset)
            canvas.drawLine(x, 0f, x, minorTickLength, minorTickPaint)
            canvas.drawLine(x, viewHeight, x, viewHeight - minorTickLength, minorTickPaint)
        }
        val x = milToX(angle - minorOffset)
        canvas.drawLine(x, 0f, x, majorTickLength, majorTickPaint)
        canvas.drawLine(x, viewHeight, x, viewHeight - majorTickLength, majorTickPaint)
    }


    override fun onSizeChanged(width: Int, height: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(width, height, oldW, oldH)

        viewWidth = width.toFloat()
        viewHeight = height.toFloat()

        val minSide = min(width, height)
        val textSizeMax = resources.getDimension(AppResources2.DimenRes.scaleTextSizeMax)
        val textSizeMin = resources.getDimension(AppResources2.DimenRes.majorTickLength)

        //scale text size depending on screen size
        val textSize = min(textSizeMax, max(textSizeMin, minSide * 0.2f))
        majorTickPaint.textSize = textSize

        // There is no upper bound here, so the cardinal label text keeps growing with the view.
        labelTextSize = max(resources.getDimension(AppResources2.DimenRes.labelTextSizeMin), minSide * 0.4f)
        labelPaint.textSize = labelTextSize

        leftEdge = -labelTextSize
        rightEdge = viewWidth + labelTextSize

        compactLabels = minSide < COMPACT_PIXEL_THRESHOLD * strokeWidth
    }


    override fun setCourseToDestination(course: Float) {
        // Nothing in this class clears hasCourse, so once a course is set the marker is drawn on
        // every frame.
        hasCourse = true
        courseAngle = GeoUtils.toDegrees(course)
    }

    /**
     * Set the orientation of the device.
     * @param orientation An [Orientation] object.
     */
    override fun setOrientation(orientation: Orientation) {
        // Float % keeps the sign, so a negative azimuth stays negative. The offsets and
        // normalizeDegrees handle that case.
        val azimuth = orientation.azimuth % AZIMUTH_RANGE_DEGREES
        heading = azimuth
        if (milMode) {
            val mil = LocationUpdater.converter.degreesToMil(azimuth)
                .roundToInt()
            // rem and / truncate toward zero. Mil 843 gives minor 43 and major 800; mil -843 gives
            // minor -43 and major -800.
            minorOffset = mil.rem(MAJOR_TICK_INTERVAL_MIL)
            majorOffset = (mil / MAJOR_TICK_INTERVAL_MIL) * MAJOR_TICK_INTERVAL_MIL
        } else {
            val degrees = azimuth.roundToInt()
            // Example: 47.4° rounds to 47, giving minorOffset 17 and majorOffset 30.
            minorOffset = degrees.rem(MAJOR_TICK_INTERVAL_DEGREES)
            majorOffset = (degrees / MAJOR_TICK_INTERVAL_DEGREES) * MAJOR_TICK_INTERVAL_DEGREES
        }
    }

    /**
     * The result is both the label text and its cache key. Inputs from -6400 upward wrap into [0,
     * 6400), e.g. -800 becomes "5600". The pattern has no grouping, so no separators appear.
     */
    private fun formatKey(azimuth: Int): String {
        val ma = if (azimuth < 0)
            azimuth + AZIMUTH_RANGE_MIL
        else
            azimuth % AZIMUTH_RANGE_MIL

        return formatter.format(ma)
    }
}
