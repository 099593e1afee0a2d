/*
 * Draws a compass: a filled disk whose ticks and N/E/S/W labels turn with the bearing, a two-layer
 * star marker, an optional course arrow, the base-class indicator, and a distance label when a
 * target is active. onSizeChanged sizes every path, paint and visibility flag from the smaller
 * view side. It must run before onDraw, because the lateinit paths are only created there.
 * setOrientation, setCourseToDestination and setDistanceLabel only store state that onDraw reads.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.EmbossMaskFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.util.Measure
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.DashPathEffectFactory
import kotlin.math.max

/**
 * Trying to mimick the "magnetic compass".
 *
 * @param context The context.
 * @param attrs The attribute set.
 * @param registerSensorListener Even if we got a SensorManager, we don't have to have a SensorEventListener
 * registered from the start.
 */
class CompassView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?,
    registerSensorListener: Boolean = true
) : BearingIndicatorView(context, attrs, registerSensorListener), CompassListener {

    /**
     * For a compass, the ring-path is the outside of the view.
     */
    private var ringRadius: Float = 0f
    /**
     * An integer computed as minimum/25 by integer division, e.g. 9 for a 240px view.
     */
    private var strokeWidth = 0

    /**
     * Integer division minimum/10; also used to place the cardinal label baseline.
     */
    private var cardinalTextSize = 0
    private var bearing = 0f
    private var hasCourse = false
    private var courseDegrees = 0f
    /**
     * Scale factor for the centre dot and label gap; it never goes below 1.
     */
    private var scale = 1f
    /**
     * Selects blending in setOrientation instead of direct assignment.
     */
    private var smoothBearing = false

    private var viewWidth = 0
    private var viewHeight = 0
    private var centerX = 0f
    private var centerY = 0f
    /**
     * All four paths are built in onSizeChanged from the view size.
     */
    private lateinit var tickArrowPath: Path
    private lateinit var pathStarEven: Path
    private lateinit var pathStarOdd: Path
    private lateinit var targetArrowPath: Path

    /**
     * If the distance to the target is set to a value, this value will be displayed.
     */
    private var distanceLabel: Measure? = null

    private val ringPaint = Paint()
    private val centerPaint = Paint()
    private val starPaint = Paint()
    private val cardinalPaint = Paint()
    private val degreePaint = Paint()
    private val tickPaint = Paint()
    private val targetPaint = Paint()
    private val titlePaint = TextPaint()
    private val bearingPaint = Paint()
    private val distancePaint = Paint()
    /**
     * These flags are recomputed in onSizeChanged from fixed pixel thresholds.
     */
    private var showMinorTicks = true
    private var showLabels = true
    private var showCardinalLabels = true
    private var showOuterRing = true

    /**
     * Draws the distance label; layout attributes are applied to it when present.
     */
    private val distanceLabelRenderer = DirectionView2(context)

    init {
        if (attrs != null) {
            distanceLabelRenderer.applyAttributes(attrs)
        }
        val res = resources
        // One bold monospace face is shared by the cardinal and degree labels.
        val monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

        bearingPaint.apply {
            color = Color.parseColor("#ffbbbbbb")
            isAntiAlias = true
            textSize = 12f
        }

        // Takes bearingPaint's colour, so bearingPaint must be set up first.
        distancePaint.apply {
            color = bearingPaint.color
            isAntiAlias = true
            textSize = 16f
        }

        cardinalPaint.apply {
            isAntiAlias = true
            color = Color.parseColor("#ff333333")
            textSize = 20f
            strokeWidth = 1.5f
            textAlign = Paint.Align.CENTER
            typeface = monoTypeface
        }

        degreePaint.apply {
            isAntiAlias = true
            // Follows cardinalPaint's colour, so cardinalPaint must be set up first.
            color = cardinalPaint.color
            textSize = 12f
            textAlign = Paint.Align.CENTER
            typeface = monoTypeface
            // Also used as the stroke for the tick lines drawn in drawCompassRose.
            strokeWidth = res.getDimension(AppResources2.DimenRes.strokeWidthThin)
        }

        titlePaint.apply {
            isAntiAlias = true
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            textAlign = Paint.Align.CENTER
        }

        tickPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        targetPaint.apply {
            color = ContextCompat.getColor(context, AppResources2.ColorRes.compassTargetArrow)
            isAntiAlias = true
            style = Paint.Style.FILL
            // The shadow is skipped while the layout editor renders the view.
            if (!isInEditMode) {
                setShadowLayer(2f, 1f, 1f, Color.parseColor("#88888888"))
            }
        }

        ringPaint.apply {
            isAntiAlias = true
            // onSizeChanged replaces this width with one derived from the view size.
            strokeWidth = res.getDimension(AppResources2.DimenRes.ringStrokeWidth)
            style = Paint.Style.STROKE
            color = Color.parseColor("#ff666666")
            if (!isInEditMode) {
                // The emboss is only applied outside edit mode, as with the target shadow.
                maskFilter = EmbossMaskFilter(floatArrayOf(1f, 1f, 1f), 0.4f, 10f, 8.2f)
            }
        }

        centerPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#ffdece62")
        }

        starPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = 0.3f
            color = Color.parseColor("#ff666666")
        }
    }

    /**
     * Draws the arrow pointing to the target.
     */
    private fun drawTargetArrow(canvas: Canvas, cx: Float, cy: Float) {
        canvas.save()
        canvas.translate(cx, cy)
        // The bearing holds the negated azimuth, so this is course minus azimuth plus a half turn.
        // For example, course 90 with azimuth 30 rotates by 240°.
        canvas.rotate(courseDegrees + bearing + 180f)
        canvas.drawPath(targetArrowPath, targetPaint)
        canvas.restore()
    }

    /**
     * Draw the center marker.
     */
    private fun drawStarMarker(canvas: Canvas, cx: Float, cy: Float) {
        canvas.save()
        canvas.translate(cx, cy)
        // The even star turns with the rose.
        canvas.rotate(bearing, 0f, 0f)
        canvas.drawPath(pathStarEven, starPaint)
        // The odd star, at 0.7 of the length, is offset by 45° between the even points.
        canvas.rotate(45f, 0f, 0f)
        canvas.drawPath(pathStarOdd, starPaint)
        canvas.restore()

        // The centre dot is drawn after the restore, unrotated, with radius 5 × scale.
        canvas.drawCircle(cx, cy, 5f * scale, centerPaint)
    }

    /**
     * Draws the compass rose using rotation.
     */
    private fun drawCompassRose(canvas: Canvas, cx: Float, cy: Float) {
        // The face disk is filled first, with a gradient below API O and a plain colour otherwise.
        canvas.drawCircle(cx, cy, ringRadius, centerPaint)

        canvas.save()
        // The rose turns by the bearing, so every tick and label below rotates together.
        canvas.rotate(bearing, cx, cy)
        // Going clockwise
        val y = cy - ringRadius + strokeWidth / 2f
        // The cardinal labels sit one cardinal text size plus a scaled gap below the ticks.
        val ytxt = y + cardinalTextSize + (scale * 10f)
        CompassView.cardinalLabels.forEachIndexed { i, cardinalLabel ->
            // Each tick is drawn at the top, then the canvas is rotated for the next one.
            canvas.save()
            // The tick arrow path is drawn relative to the point at the top of the ring.
            canvas.translate(cx, y)
            tickPaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawPath(tickArrowPath, tickPaint)
            canvas.restore()

            canvas.drawText(cardinalLabel, cx, ytxt, cardinalPaint)

            // After four 90° turns, the canvas returns to the rose's starting orientation.
            canvas.rotate(90f, cx, cy)
        }

        val lineHeight = degreePaint.textSize

        // Gated by showMinorTicks; the labels also need showLabels.
        if (showMinorTicks) {
            var lblIdx = 0
            // Increments add up to 30, 60, 120, 150, 210, 240, 300, 330, and each label is that
            // angle divided by 10.
            CompassView.majorTickAngles.forEach { angle ->
                canvas.rotate(angle, cx, cy)
                canvas.drawLine(cx, y, cx, y + 10f, degreePaint)
                if (showLabels) {
                    canvas.drawText(CompassView.tickLabels[lblIdx], cx, y + lineHeight + 12f, degreePaint)
                }
                lblIdx++
            }
        }

        // Minor ticks land on 15 + 30k degrees. This holds whether they start after the 330° left
        // by the previous loop or from 0.
        if (showCardinalLabels) {
            CompassView.minorTickAngles.forEach { angle ->
                canvas.rotate(angle, cx, cy)
                canvas.drawLine(cx, y, cx, y + 4, degreePaint)
            }
        }

        // Undoes the rose rotation, so the ring stroke is drawn unrotated on top.
        canvas.restore()

        canvas.drawCircle(cx, cy, ringRadius, ringPaint)
    }

    /**
     * Copy attributes from 'other'.
     *
     * @param other Another View.
     */
    override fun copyFrom(other: View) {
        // Views of any other type are ignored.
        if (other !is CompassView) {
            return
        }

        // Copies the listener flag, bearing and course; the distance label and size-derived state
        // are not copied.
        registerSensorListener = other.registerSensorListener
        bearing = other.bearing
        hasCourse = other.hasCourse
        courseDegrees = other.courseDegrees
    }

    /**
     * Draw the view.
     *
     * @param canvas The canvas to draw on.
     */
    override fun onDraw(canvas: Canvas) {
        // Draw order: rose, star, arrow, indicator, then the distance label on top.
        drawCompassRose(canvas, centerX, centerY)
        drawStarMarker(canvas, centerX, centerY)

        if (hasCourse) {
            drawTargetArrow(canvas, centerX, centerY)
        }

        if (showOuterRing) drawIndicator(canvas)

        // The label needs both an active target from the base class and a stored Measure.
        if (hasActiveTarget) {
            distanceLabel?.also {
                distanceLabelRenderer.draw(canvas, it, viewWidth, viewHeight)
            }
        }
    }

    /**
     * Called when the view is measured.
     *
     * @param widthMeasureSpec The view takes all width it can get.
     * @param heightMeasureSpec The view takes all height it can get.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure mode is ignored; the view always takes the sizes offered by the specs.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Called when the size changed.
     *
     * @param w New width.
     * @param h New height.
     * @param oldw Old width.
     * @param oldh Old height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w
        viewHeight = h

        centerX = w.toFloat() / 2f
        centerY = h.toFloat() / 2f

        // The smaller side drives every size and threshold below.
        val minimum = minOf(w, h)
        val radius = minimum.toFloat() / 2f

        strokeWidth = minimum / 25
        ringPaint.strokeWidth = strokeWidth.toFloat()
        // Insetting by half the stroke keeps the ring stroke inside the view.
        ringRadius = radius - (strokeWidth / 2f)

        // The gradient shader is only set below API O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            centerPaint.shader = LinearGradient(
                centerX + radius,
                centerY - radius,
                centerX,
                centerY,
                Color.parseColor("#ffc4aA78"),
                Color.parseColor("#ffF4DAA8"),
                Shader.TileMode.MIRROR
            )
        }

        // Pixel thresholds: ticks above 100, labels above 200, minor ticks above 150.
        showMinorTicks = minimum > 100
        showLabels = minimum > 200
        showCardinalLabels = minimum > 150

        cardinalTextSize = minimum / 10
        cardinalPaint.textSize = cardinalTextSize.toFloat()
        // Degree labels scale with the radius, e.g. about 10.4 for a radius of 120.
        degreePaint.textSize = radius / 11.5f

        // For example, a radius of 120 gives a scale of 1.5.
        scale = max(1f, radius / 80f)

        // The star length is a fifth of the smaller side, at least 1; the odd star uses 0.7 of it.
        val length = max(1.0, minimum.toDouble() / 5).toFloat()
        pathStarEven = DashPathEffectFactory.createStarPath(length)
        pathStarOdd = DashPathEffectFactory.createStarPath(length * .7f)

        // The tick arrow length is a fifteenth of the smaller side, at least 1.
        val tickLen = max(1.0, minimum.toDouble() / 15).toFloat()
        tickArrowPath = DashPathEffectFactory.createTickArrowPath(tickLen)

        // The target arrow size is a third of the smaller side, at least 1.
        targetArrowPath = DashPathEffectFactory.createTargetArrowPath(max(1f, minimum.toFloat() / 3f))

        showOuterRing = minimum > 100
    }

    /**
     * Sets the course in degrees to the destination.
     *
     * @param degrees The direction to the destination.
     */
    override fun setCourseToDestination(degrees: Float) {
        // Only stores the course; nothing here requests a redraw.
        hasCourse = true
        courseDegrees = degrees
    }

    /**
     * Stores the reference; onDraw draws it only while a target is active.
     */
    override fun setDistanceLabel(dValue: Measure) {
        distanceLabel = dValue
    }

    /**
     * Sets the orientation.
     *
     * @param orientation The orientation.
     */
    override fun setOrientation(orientation: Orientation) {
        // With smoothing, the new bearing blends the previous bearing and the azimuth, weighted by
        // alpha. Otherwise the negated azimuth is stored, so the rose turns against the heading.
        if (smoothBearing) {
            bearing = alpha * bearing + (1f - alpha) * orientation.azimuth
        } else {
            bearing = -orientation.azimuth
        }
    }

    /**
     * cardinalLabels is public because BearingDialView uses it too; its order runs clockwise from
     * north.
     */
    companion object {
        /**
         * The direction char-sequences.
         */
        val cardinalLabels = arrayOf("N", "E", "S", "W")

        /**
         * Rotation steps between labelled ticks, not absolute angles.
         */
        private val majorTickAngles =
            floatArrayOf(30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f)

        /**
         * One label per step, giving the running-sum angle divided by 10.
         */
        private val tickLabels = arrayOf("3", "6", "12", "15", "21", "24", "30", "33")

        /**
         * The first 15° step starts halfway between labelled positions; each later step is 30°.
         */
        private val minorTickAngles =
            floatArrayOf(15f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f)
    }
}
