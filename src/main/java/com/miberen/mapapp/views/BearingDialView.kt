/*
 * Draws a bearing dial: a fixed outer ring, a tick-and-label scale turned by the current bearing,
 * optional inner arrows, an optional course arrow, and the bearing value with its compass point in
 * the centre. onSizeChanged derives the centre, radius, paths, label size and visibility flags
 * from the view size. It must run before onDraw, because the lateinit paths are only created
 * there. setOrientation and setCourseToDestination only store values that onDraw reads later. The
 * tick colour comes from the styled attribute when attributes are given, and is white otherwise.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.resources.AppResources
import com.miberen.mapapp.AppResources2
import app.util.LocationUpdater
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.DashPathEffectFactory
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min

/**
 * Displays a bearing dial.
 *
 * @param context The current context.
 * @param attrs The attribute set.
 */
class BearingDialView(context: Context, attrs: AttributeSet?) :
    BearingIndicatorView(context, attrs, true), CompassListener {

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var ringRadius = 0f
    /**
     * Every tick and label is placed relative to this offset from the top edge: cardinal ticks run
     * from 0 down to it, and minor ticks end at it. Labels sit one text height below it.
     */
    private var labelOffset = resources.getDimension(AppResources2.DimenRes.labelOffset)
    private var tickLength = resources.getDimension(AppResources2.DimenRes.tickLength)
    /**
     * Built in onSizeChanged, so drawing before the first size change would fail.
     */
    private lateinit var pathInnerDeco: Path
    private var bearing = 0f

    /**
     * Set by setCourseToDestination; once true, onDraw draws the target arrow.
     */
    private var hasCourse = false
    private var courseDegrees = 0f
    private lateinit var targetArrowPath: Path
    /**
     * Both flags are recomputed from the view size in onSizeChanged.
     */
    private var hideLabels = false
    private var showOuterTicks = true

    /**
     * Also scales the size thresholds: with a value of 2px, outer ticks need more than 200px and
     * labels need at least 300px.
     */
    private val strokeWidth = resources.getDimension(AppResources2.DimenRes.strokeWidthThin)
    /**
     * Extra gap between the unit line and the compass-point text in drawCenterLabels.
     */
    private val padding = resources.getDimension(AppResources2.DimenRes.ringStrokeWidth)

    /**
     * Formats the 400-step scale labels as plain integers without grouping, e.g. 1200 becomes
     * "1200".
     */
    private val integerFormat = DecimalFormat("####")

    /**
     * Reused value holder for the formatted angle.
     */
    private val distanceLabel = Measure()

    /**
     * Reused for the cardinal tick lines, where drawCardinalTicks overwrites its colour per tick.
     * minorTickPaint is copied from it in init.
     */
    private val ringPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = Color.WHITE
        strokeWidth = resources.getDimension(AppResources2.DimenRes.cardinalTickWidth)
    }
    private val minorTickPaint: Paint
    private val ringStrokePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = Color.parseColor("#ffcccccc")
        strokeWidth = resources.getDimension(AppResources2.DimenRes.strokeWidthThin)
    }
    private val tickPaint: Paint
    private val degreePaint: Paint
    private val innerDecoPaint: Paint
    private val titlePaint: Paint
    private val distancePaint: Paint
    private val bearingPaint: Paint
    private val shadowPaint: Paint
    private val targetPaint: Paint

    init {
        // The typed array is recycled right after the single colour is read; without attributes
        // the colour falls back to white.
        val tickColor = if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.BearingDialView)
            val c = a.getColor(AppResources.StyleableIds.BearingDialView_tickColor, Color.WHITE)
            a.recycle()
            c
        } else Color.WHITE

        // Copying ringPaint carries over the stroke style and anti-aliasing, so only the width and
        // colour differ.
        minorTickPaint = Paint(ringPaint).apply {
            strokeWidth = resources.getDimension(AppResources2.DimenRes.strokeWidthThin)
            color = tickColor
        }

        tickPaint = Paint().apply {
            isAntiAlias = true
            color = tickColor
            textSize = resources.getDimension(AppResources2.DimenRes.cardinalTextSize)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        degreePaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            color = tickColor
            textSize = resources.getDimension(AppResources2.DimenRes.degreeTextSize)
        }

        innerDecoPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.WHITE
        }

        titlePaint = Paint().apply {
            isAntiAlias = true
            color = tickColor
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = resources.getDimension(AppResources2.DimenRes.titleTextSize)
        }
        distancePaint = Paint().apply {
            isAntiAlias = true
            color = tickColor
            textAlign = Paint.Align.CENTER
            textSize = resources.getDimension(AppResources2.DimenRes.unitTextSize)
        }
        // Copies titlePaint (bold, centred, tick colour) and only changes the text size.
        bearingPaint = Paint(titlePaint).apply {
            textSize = resources.getDimension(AppResources2.DimenRes.bearingTextSize)
        }

        shadowPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), AppResources2.ColorRes.targetArrowFill)
            alpha = 204 // 0.8
            isAntiAlias = true
            style = Paint.Style.FILL

            // Shadow layers are skipped while the layout editor renders the view.
            if (!isInEditMode) {
                // The qualifier is needed because inside apply, strokeWidth would refer to the
                // Paint's own property.
                val width = this@BearingDialView.strokeWidth
                setShadowLayer(width * 2, width, width, Color.parseColor("#88888888"))
            }
        }

        targetPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), AppResources2.ColorRes.targetArrowStroke)
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(AppResources2.DimenRes.strokeWidthThin)
        }
    }

    /**
     * Creates an arrow path object.
     *
     * @param size The size of the arrow.
     * @return The new arrow path.
     */
    private fun createArrowPath(size: Float): Path {
        // The arrow points toward negative y with its pivot at the origin. For size 10, the tip is
        // at (0,-20), the wings at (±10,0) and the notch at (0,-5), so callers translate and
        // rotate it into place.
        val path = Path()
        path.moveTo(0f, -0.5f * size)
        path.lineTo(size, 0f)
        path.lineTo(0f, -2f * size)
        path.lineTo(-size, 0f)
        path.close()
        return path
    }

    /**
     * Draws the arrow pointing to the target.
     */
    private fun drawTargetArrow(canvas: Canvas) {
        canvas.save()
        canvas.translate(centerX, centerY)
        // Course minus bearing keeps the arrow on the course while the dial turns, plus a half
        // turn. For example, course 90 with bearing 30 rotates by 240°.
        canvas.rotate(courseDegrees - bearing + 180f)
        // The filled shadow is drawn first, then the outline on top of it.
        canvas.drawPath(targetArrowPath, shadowPaint)
        canvas.drawPath(targetArrowPath, targetPaint)
        canvas.restore()
    }

    /**
     * Draws the four inner decoration arrows.
     */
    private fun drawInnerDeco(canvas: Canvas) {
        canvas.save()
        canvas.translate(centerX, centerY)
        // Turning by the negative bearing keeps the dial's north mark on true north.
        canvas.rotate(-bearing, 0f, 0f)

        for (i in 0 until 4) {  //Four cardinal directions
            canvas.save()

            // Index 0 is the north arrow.
            innerDecoPaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor

            canvas.rotate(90f * i, 0f, 0f)
            // Each arrow is moved halfway out to the ring, with its tip pointing outward.
            canvas.translate(0f, -ringRadius / 2f)
            canvas.drawPath(pathInnerDeco, innerDecoPaint)

            canvas.restore()
        }

        canvas.restore()
    }

    /**
     * Draw the text in the center of the compass.
     */
    private fun drawCenterLabels(canvas: Canvas) {
        // Starting at the centre plus the title descent puts the value text just around the
        // middle.
        var y = centerY + titlePaint.descent()
        // formatAngle fills the reused Measure instead of allocating a new one per frame.
        val angle = UnitFormatter.formatAngle(bearing, distanceLabel)
        // value
        canvas.drawText(angle.value.toString(), centerX, y, titlePaint)

        // The unit line is only drawn when the view is large enough for labels.
        if (!hideLabels) {
            y += titlePaint.textSize / 2
            canvas.drawText(angle.formatWithValue(context), centerX, y, distancePaint)
        }

        // bearing
        y = y + (distancePaint.textSize + bearingPaint.descent() + padding)
        // y has already moved past the unit line, even when that line was skipped.
        canvas.drawText(UnitFormatter.compassPoint(bearing), centerX, y, bearingPaint)
    }

    /**
     * Draws the main four cardinal direction ticks.
     */
    private fun drawCardinalTicks(canvas: Canvas) {
        // Called on a canvas already turned by the bearing. The save and restore undo the four 90°
        // turns.
        canvas.save()

        // The {N, E, S, W} ticks
        for (i in 0 until 4) {  //Four cardinal directions

            // This changes the shared paint colours, so after the loop they hold the west colour.
            val currentColor = if (i == 0) mainMarkerNorthColor else mainMarkerColor

            ringPaint.color = currentColor
            tickPaint.color = currentColor

            // The tick runs from the top edge down to labelOffset along the vertical through the
            // centre.
            canvas.drawLine(centerX, 0f, centerX, labelOffset, ringPaint)

            var y = labelOffset + tickPaint.textSize
            if (hideLabels) {
                // When labels are hidden, the letter moves by one stroke width less its descent.
                y += (1 * strokeWidth) - tickPaint.descent()
            }

            // The N, E, S, W order matches the clockwise 90° turn after each tick.
            canvas.drawText(CompassView.cardinalLabels[i], centerX, y, tickPaint)

            canvas.rotate(90f, centerX, centerY)
        }

        canvas.restore()
    }

    /**
     * Draws the bigger ticks and the degree labels.
     */
    private fun drawDegreeTicks(canvas: Canvas) {
        canvas.save()
        // Ticks and labels turn with the negative bearing, like the inner arrows.
        canvas.rotate(-bearing, centerX, centerY)

        drawCardinalTicks(canvas)

        canvas.save()
        // The angles are increments: their running sums 30, 60, 120, 150, 210, 240, 300, 330 match
        // tickLabels. The 60° steps skip the cardinal positions.
        tickAngles.forEachIndexed { idx, angle ->
            canvas.rotate(angle, centerX, centerY)

            // A short tick of tickLength that ends at labelOffset.
            canvas.drawLine(centerX, labelOffset - tickLength, centerX, labelOffset, minorTickPaint)
            if (!hideLabels) {
                canvas.drawText(tickLabels[idx], centerX, labelOffset + tickPaint.textSize, degreePaint)
            }
        }
        canvas.restore()
        canvas.restore()
    }

    /**
     * Draws a tick and label every 400 units between the cardinal directions.
     */
    private fun drawScaleTicks(canvas: Canvas) {
        canvas.save()
        canvas.rotate(-bearing, centerX, centerY)

        drawCardinalTicks(canvas)

        // A running label value; it also counts the cardinal steps that are skipped.
        var idx = 0
        for (i in 0 until 4) {
            // Three labelled ticks per quadrant: 400, 800, 1200 in the first, then 2000, 2400,
            // 2800 after skipping 1600.
            for (s in 0..2) {
                idx += 400

                // Each tick is drawn at the top after another 400-unit turn around the centre.
                canvas.rotate(LocationUpdater.milsToDegrees(400), centerX, centerY)

                canvas.drawLine(centerX, labelOffset - tickLength, centerX, labelOffset, minorTickPaint)
                if (!hideLabels) {
                    val tickLbl = integerFormat.format(idx)
                    canvas.drawText(tickLbl, centerX, labelOffset + tickPaint.textSize, degreePaint)
                }
            }

            idx += 400 // advance another 400 to skip the cardinal direction
            canvas.rotate(LocationUpdater.milsToDegrees(400), centerX, centerY)
        }

        // This single restore matches the save above and undoes all accumulated turns.
        canvas.restore()
    }

    /**
     * Copy attributes from 'other'.
     *
     * @param other Another View.
     */
    override fun copyFrom(other: View) {
        // Views of any other type are ignored.
        if (other !is BearingDialView) {
            return
        }

        // Only the listener flag and bearing are copied; course and size-derived state stay as
        // they are.
        this.registerSensorListener = other.registerSensorListener
        this.bearing = other.bearing
    }

    /**
     * Draw the view.
     *
     * @param canvas The canvas to draw on.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring is drawn unrotated before any bearing turn.
        canvas.drawCircle(centerX, centerY, ringRadius, ringStrokePaint)

        if (!hideLabels) drawInnerDeco(canvas)

        // A compassUnit of 10 selects the degree scale; any other value selects the 400-step
        // scale.
        if (UnitFormatter.compassUnit == 10) {
            drawDegreeTicks(canvas)
        } else {
            drawScaleTicks(canvas)
        }

        // Drawn after the ticks and before the centre labels, so the text stays on top of the
        // arrow.
        if (hasCourse) {
            drawTargetArrow(canvas)
        }

        drawCenterLabels(canvas)

        // The base-class indicator is drawn only when the view is large enough.
        if (showOuterTicks) drawIndicator(canvas)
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

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        val minimum = minOf(w, h).toFloat()

        // The radius is inset by the ring stroke width so the stroke stays inside the view.
        ringRadius = (min(viewWidth, viewHeight) / 2) - ringStrokePaint.strokeWidth
        // The inner arrows scale with the ring: size r/10 gives a tip 2r/10 from each arrow's
        // pivot.
        pathInnerDeco = createArrowPath(ringRadius / 10f)

        // The cardinal label size follows the view size, bounded by the degree and cardinal text sizes.
        tickPaint.textSize = max(
            resources.getDimension(AppResources2.DimenRes.degreeTextSize),
            min(minimum / 10, resources.getDimension(AppResources2.DimenRes.cardinalTextSize))
        )

        // The target arrow size follows the view size.
        val target = max(1f, minimum / 2.7f)
        // For example, a 270px view gives size 100; max keeps the size positive for tiny views.
        targetArrowPath = DashPathEffectFactory.createTargetArrowPath(target)

        // Example with a 2px stroke: 250px shows outer ticks (250 > 200).
        showOuterTicks = minimum > 100 * strokeWidth

        // With the same example, labels are hidden because 250 < 300.
        hideLabels = minimum < strokeWidth * 150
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

    //region interface CompassListener
    /**
     * Sets the orientation.
     *
     * @param orientation The orientation.
     */
    override fun setOrientation(orientation: Orientation) {
        // Stores the azimuth as the bearing; the next onDraw uses it.
        bearing = orientation.azimuth
    }
    //endregion

    companion object {

        /**
         * Rotation steps between ticks, not absolute angles.
         */
        private val tickAngles =
            floatArrayOf(30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f)

        /**
         * One label per entry in tickAngles, giving the running-sum angle.
         */
        private val tickLabels = arrayOf("30", "60", "120", "150", "210", "240", "300", "330")
    }
}
