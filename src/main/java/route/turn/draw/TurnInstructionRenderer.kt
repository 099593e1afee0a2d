/*
 * Draws navigation turn glyphs on an Android Canvas inside a square centred in the view. setSize
 * derives every layout coordinate, both stroke widths and the arrow-head triangle from the shorter
 * view side, so it must run before drawInstruction; until then all coordinates are zero and the
 * arrow head is empty. drawInstruction picks a glyph from the instruction's turnType. The
 * right-hand turn, keep and U-turn glyphs and the left roundabout reuse a twin under a horizontal
 * mirror about the centre. All glyphs share one Path and one PointF, reset on each use.
 */
package route.turn.draw

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.core.content.ContextCompat
import com.miberen.mapapp.model.IRouteTurnInstruction
import com.miberen.mapapp.model.RouteInstruction.TurnSign
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as DimenRes
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Renderer for turn instructions.
 *
 * @param ctx The context to get colors etc.
 */
@Suppress("MemberVisibilityCanBePrivate")
class TurnInstructionRenderer(ctx: Context) {

    private var showGrid: Boolean = false

    /**
     * Layout values in pixels, all written by setSize; for a 320x480 view: cX 160, cY 240, radius
     * 160, unit 10, quarterSize 80, upperY 180, highY 120, lowY 300, bottomY 360, and
     * left/top/right/bottom are 0/80/320/400.
     */
    private var _width: Float = 0f
    private var _height: Float = 0f
    private var cX: Float = 0f
    private var cY: Float = 0f
    private var baseY: Float = 0f
    private var unit: Float = 0f
    private var radius: Float = 0f
    private var quarterSize: Float = 0f
    private var innerLeftX: Float = 0f
    private var innerRightX: Float = 0f
    private var upperY: Float = 0f
    private var highY: Float = 0f
    private var lowY: Float = 0f
    private var bottomY: Float = 0f
    private var left: Float = 0f
    private var right: Float = 0f
    private var top: Float = 0f
    private var bottom: Float = 0f

    /**
     * Last colour passed to setColor, null while the default is in use.
     */
    private var colorOverride: Int? = null

    private val defaultColor: Int = ContextCompat.getColor(ctx, ColorRes.turnInstruction)

    private val strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Drawn at alpha 113 of 255 for faint secondary strokes; each glyph that uses it sets its
     * width first.
     */
    private val shadowPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        alpha = 113
    }

    private val outlinePaint: Paint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Fills arrow heads; the thin stroke added to the fill widens the triangle by half that stroke
     * on every edge.
     */
    private val fillPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidthThin)
    }

    /**
     * Built only when the grid is first drawn.
     */
    private val gridPaint: Paint by lazy {
        createGridPaint(ctx)
    }

    /**
     * Scratch objects reused by every draw method so drawing allocates nothing; arrowHead is
     * rebuilt only by setSize.
     */
    private val path = Path()
    private val arrowHead = Path()
    private val tmpPoint = PointF()

    /**
     * The dot of half the stroke width rounds off the line end under the head; the triangle points
     * up at angle 0 and turns clockwise by angle degrees, so -90 points left and 180 points down.
     * save/restore keep the transform from reaching later drawing.
     */
    private fun drawArrowHead(canvas: Canvas, x: Float, y: Float, angle: Float, scale: Float) {
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(scale, scale)
        canvas.drawCircle(0f, 0f, strokePaint.strokeWidth / 2f, fillPaint)
        canvas.rotate(angle)
        canvas.drawPath(arrowHead, fillPaint)
        canvas.restore()
    }

    private fun drawGrid(canvas: Canvas) {
        canvas.drawRect(left, top, right, bottom, gridPaint)
        canvas.drawLine(cX, top, cX, bottom, gridPaint)
        canvas.drawLine(left, cY, right, cY, gridPaint)
        canvas.drawLine(innerLeftX, top, innerLeftX, bottom, gridPaint)
        canvas.drawLine(innerRightX, top, innerRightX, bottom, gridPaint)
        canvas.drawLine(left, upperY, right, upperY, gridPaint)
        canvas.drawLine(left, highY, right, highY, gridPaint)
        canvas.drawLine(left, lowY, right, lowY, gridPaint)
        canvas.drawLine(left, bottomY, right, bottomY, gridPaint)
    }

    private fun drawRoundabout(canvas: Canvas, instruction: IRouteTurnInstruction) {
        canvas.save()
        canvas.translate(cX, cY)

        // The negated getDistance() value serves as the arc sweep in degrees; a negative sweep
        // runs counterclockwise on screen.
        val angle = -instruction.getDistance().toFloat()
        val pad = 7.0f

        // With unit 10, center size -70 and ring size 70 give roundOffs 70, the ring radius around
        // the translated origin.
        val roundaboutCenterSize = -pad * unit
        val roundaboutRingSize = pad * unit
        val roundOffs = (roundaboutRingSize - roundaboutCenterSize) / 2f

        shadowPaint.strokeWidth = outlinePaint.strokeWidth
        canvas.drawCircle(0f, 0f, roundOffs, shadowPaint)

        // Entry stem rises from 12 units below the centre and stops half an outline width short of
        // the ring, at 70 - 16 = 54 for a 320-pixel side.
        path.reset()
        path.moveTo(0f, 12 * unit)
        path.lineTo(0f, roundOffs - (outlinePaint.strokeWidth / 2f))
        // addArc opens a new contour at 90 degrees, the bottom of the ring where the stem ends.
        path.addArc(roundaboutCenterSize, -pad * unit, roundaboutRingSize, pad * unit, 90f, angle)
        // setPolarPoint uses the arc's angle convention, so tmpPoint lies on the arc's end radius,
        // 3 units outside the ring, and the exit line runs to it from the arc end.
        setPolarPoint(angle, roundOffs + 3 * unit, tmpPoint)
        path.lineTo(tmpPoint.x, tmpPoint.y)
        canvas.drawPath(path, outlinePaint)
        // angle + 180 points the head outward along that radius; scale (min/10)/(min/6) = 0.6 fits
        // the thinner outline.
        drawArrowHead(canvas, tmpPoint.x, tmpPoint.y, angle + 180, (outlinePaint.strokeWidth / strokePaint.strokeWidth))

        canvas.restore()
    }

    private fun drawMirroredRoundabout(canvas: Canvas, instruction: IRouteTurnInstruction) {
        canvas.save()
        canvas.scale(-1f, 1f, cX, cY)
        drawRoundabout(canvas, instruction)
        canvas.restore()
    }

    /**
     * baseY equals cY + 12 units, the same height as bottomY, so the stem runs from the bottom
     * line to an upward head at the centre.
     */
    private fun drawContinue(canvas: Canvas) {
        canvas.drawLine(cX, baseY, cX, cY, strokePaint)
        drawArrowHead(canvas, cX, cY, 0f, 1f)
    }

    private fun drawKeepLeft(canvas: Canvas) {
        // The bend ends 6 units left of centre on upperY, 8 units above the bend at cY + 2 units.
        val arrowX = innerLeftX + (2f * unit)

        path.reset()
        path.moveTo(cX, bottomY)
        path.lineTo(cX, cY + 2 * unit)
        path.lineTo(arrowX, upperY)
        // Set here because drawRoundabout leaves the shadow at the outline width.
        shadowPaint.strokeWidth = strokePaint.strokeWidth
        canvas.drawLine(cX, cY, innerRightX, upperY - 2 * unit, shadowPaint)
        canvas.drawPath(path, strokePaint)
        drawArrowHead(canvas, arrowX, upperY, -39f, 1f)
    }

    private fun drawKeepRight(canvas: Canvas) {
        canvas.save()
        // Mirrors about the vertical line through cX, mapping x to 2*cX - x; every right-hand
        // wrapper relies on this.
        canvas.scale(-1f, 1f, cX, cY)
        drawKeepLeft(canvas)
        canvas.restore()
    }

    private fun drawTurnLeft(canvas: Canvas) {
        path.reset()
        path.moveTo(innerRightX, bottomY)
        path.lineTo(innerRightX, upperY)
        path.lineTo(cX, upperY)
        canvas.drawPath(path, strokePaint)
        drawArrowHead(canvas, cX, upperY, -90f, 1f)
    }

    private fun drawTurnRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, cX, cY)
        drawTurnLeft(canvas)
        canvas.restore()
    }

    private fun drawSharpLeft(canvas: Canvas) {
        // Stem on the right inner line rises to 9 units above centre, then drops diagonally to 2
        // units left of centre at cY; -135 points the head down and left.
        val arrowX = cX - 2 * unit

        path.reset()
        path.moveTo(innerRightX, bottomY)
        path.lineTo(innerRightX, upperY - 3 * unit)
        path.lineTo(arrowX, cY)
        canvas.drawPath(path, strokePaint)
        drawArrowHead(canvas, arrowX, cY, -135f, 1f)
    }

    private fun drawSharpRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, cX, cY)
        drawSharpLeft(canvas)
        canvas.restore()
    }

    private fun drawSlightLeft(canvas: Canvas) {
        // x is 6 units right of centre, so the last segment moves 6 units left and 6 up, a
        // 45-degree line matching the -45 head.
        val x = innerRightX - (2 * unit)

        path.reset()
        path.moveTo(x, bottomY)
        path.lineTo(x, cY)
        path.lineTo(cX, upperY)
        canvas.drawPath(path, strokePaint)
        drawArrowHead(canvas, cX, upperY, -45f, 1f)
    }

    private fun drawSlightRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, cX, cY)
        drawSlightLeft(canvas)
        canvas.restore()
    }

    private fun drawUTurn(canvas: Canvas) {
        path.reset()
        path.moveTo(innerRightX, bottomY)
        path.lineTo(innerRightX, cY)
        // The oval is 16 units wide and 12 high; the arc starts at angle 0 on the right inner line
        // at upperY and sweeps -180 over the top, and forceMoveTo false joins it to the stem.
        path.arcTo(innerLeftX, highY, innerRightX, cY, 0f, -180f, false)
        path.lineTo(innerLeftX, cY)
        canvas.drawPath(path, strokePaint)
        drawArrowHead(canvas, innerLeftX, cY, 180f, 1f)
    }

    private fun drawUTurnRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, cX, cY)
        drawUTurn(canvas)
        canvas.restore()
    }

    /**
     * Angle 0 points down (positive y); for angle -90 and length 100, x = -sin(-90°)·100 = 100 and
     * y = 0, a point to the right.
     */
    private fun setPolarPoint(angle: Float, length: Float, point: PointF) {
        val rad = Math.toRadians(angle.toDouble())
        point.x = -sin(rad).toFloat() * length
        point.y = cos(rad).toFloat() * length
    }

    private fun createGridPaint(context: Context): Paint {
        return Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = context.resources.getDimension(DimenRes.strokeWidthThin)
            color = ContextCompat.getColor(context, ColorRes.grid)
        }
    }

    /**
     * Returns false for turn types with no glyph, drawing only the optional grid, and true once a
     * glyph was drawn.
     */
    fun drawInstruction(canvas: Canvas, instruction: IRouteTurnInstruction): Boolean {
        var rc = true

        if (showGrid) {
            drawGrid(canvas)
        }

        when (instruction.turnType) {
            TurnSign.Continue -> drawContinue(canvas)
            TurnSign.TurnLeft -> drawTurnLeft(canvas)
            TurnSign.TurnRight -> drawTurnRight(canvas)
            TurnSign.TurnSlightLeft -> drawSlightLeft(canvas)
            TurnSign.TurnSlightRight -> drawSlightRight(canvas)
            TurnSign.TurnSharpLeft -> drawSharpLeft(canvas)
            TurnSign.TurnSharpRight -> drawSharpRight(canvas)
            TurnSign.KeepLeft -> drawKeepLeft(canvas)
            TurnSign.KeepRight -> drawKeepRight(canvas)
            TurnSign.UTurn -> drawUTurn(canvas)
            TurnSign.UTurnRight -> drawUTurnRight(canvas)
            TurnSign.UseRoundabout -> drawRoundabout(canvas, instruction)
            TurnSign.UseRoundaboutLeft -> drawMirroredRoundabout(canvas, instruction)

            TurnSign.HeadNorth -> rc = false
            TurnSign.HeadEast -> rc = false
            TurnSign.HeadSouth -> rc = false
            TurnSign.HeadWest -> rc = false
            TurnSign.ViaReached -> rc = false
            TurnSign.Undefined -> rc = false
            TurnSign.Depart -> rc = false
            TurnSign.Finish -> rc = false
            TurnSign.OffRoute -> rc = false
        }

        return rc
    }

    fun setSize(width: Int, height: Int) {
        _width = width.toFloat()
        _height = height.toFloat()

        cX = _width / 2f
        cY = _height / 2f

        // The square side is the shorter view side, so glyphs keep their proportions in any view
        // shape; a zero side puts every value at the centre.
        val min = min(width, height)
        radius = min / 2f
        left = cX - radius
        right = cX + radius
        top = cY - radius
        bottom = cY + radius
        quarterSize = min / 4f
        baseY = cY + radius - min / 8f
        unit = min / 32f
        innerRightX = cX + quarterSize
        innerLeftX = cX - quarterSize
        upperY = cY - 6 * unit
        highY = cY - 12 * unit
        lowY = cY + 6 * unit
        bottomY = cY + 12 * unit

        // Main strokes are 1/6 of the side and outlines 1/10, about 53.3 and 32 for 320 pixels.
        strokePaint.strokeWidth = min / 6f
        outlinePaint.strokeWidth = min / 10f

        // Triangle with its tip 10 units above the origin and a 12-unit base through it, as
        // drawArrowHead expects.
        arrowHead.reset()
        arrowHead.moveTo(unit * 6, 0f)
        arrowHead.lineTo(0f, unit * -10)
        arrowHead.lineTo(unit * -6, 0f)
        arrowHead.close()
    }

    fun setColor(color: Int?) {
        // A null color restores defaultColor.
        val intColor = color ?: defaultColor
        strokePaint.color = intColor
        outlinePaint.color = intColor
        fillPaint.color = intColor

        colorOverride = color
    }
}
