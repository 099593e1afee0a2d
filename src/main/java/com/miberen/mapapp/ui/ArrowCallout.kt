/*
 * Draws a label bubble whose pivot point is placed on a given screen position and rotated about
 * that point, then hands the inner content to subclasses. draw translates the canvas so the pivot
 * for the current alignment lands on (x, y), rotates about it, and pushes the body away by
 * arrowOffset. It then paints the background shape and finally calls drawContent. For
 * RectWithArrow the outline is built edge by edge with addEdge, with the path rotated a quarter
 * turn between edges. bounds must hold the content extents before draw, since placement and every
 * shape are derived from it.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import com.miberen.mapapp.R.dimen as Dimens

/**
 * Callout tool. Center of "Arrow" can be centered to any side.
 */
abstract class ArrowCallout(ctx: Context, color: Int, halign: HorizontalAlign, valign: VerticalAlign,
                            textSize: Float) : LabelRenderer {

    /**
     * Optional outline paint; when null only the fill is drawn.
     */
    private var borderPaint: Paint? = null

    /**
     * Used in draw to place the pivot for horizontal CENTER, and in buildArrowPath as an edge
     * extent.
     */
    private var arrowHeight = 0f

    /**
     * Used in draw to place the pivot for vertical CENTER, and in buildArrowPath as an edge
     * extent.
     */
    private var arrowHalfWidth = 0f

    /**
     * Distance the body is moved from the pivot after rotation; for RectWithArrow it also sizes
     * the notch, capped in drawBackground.
     */
    override var arrowOffset = 0f

    /**
     * Copy of bounds that follows each canvas translation, but not the rotation, while
     * boundsEnabled is set; null otherwise.
     */
    private var boundsRect: RectF? = null

    private var boundsEnabled = false

    override var cornerRadius = 0f

    private val defaultRadius = ctx.resources.getDimension(Dimens.defaultRadius)

    override var backgroundStyle: LabelRenderer.BubbleShape = LabelRenderer.BubbleShape.Rect
        set(value) {
            // Picking RoundedRect resets cornerRadius to half the default radius; other styles
            // keep the current cornerRadius, which RectWithArrow also uses to round its corners.
            if (value == LabelRenderer.BubbleShape.RoundedRect) {
                cornerRadius = defaultRadius / 2f
            }
            field = value
        }

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        this.color = color
        style = Paint.Style.FILL
    }

    private val debugPaint by lazy { createDebugPaint(ctx) }

    val bounds = RectF()

    /**
     * Path, arc rect and matrix are created once on first use and then reused on every draw.
     */
    private val arrowPathHolder by lazy { createPath() }
    private val arcRectHolder by lazy { createRect() }

    override var hAlign: HorizontalAlign = halign

    override var vAlign: VerticalAlign = valign

    override var textSize = textSize
        set(value) {
            field = value
            // Re-applies the current text through setText so the subclass sees the new size; with
            // no text only the field changes.
            getText()?.let {
                setText(it)
            }
        }

    private val visible = true

    private val matrixHolder by lazy { createMatrix() }

    private fun createRect(): RectF {
        return RectF()
    }

    private fun createPath(): Path {
        return Path()
    }

    private fun createMatrix(): Matrix {
        return Matrix()
    }

    private fun createDebugPaint(context: Context): Paint {
        return Paint().apply {
            isAntiAlias = true
            strokeWidth = context.resources.getDimension(Dimens.strokeWidth)
            style = Paint.Style.STROKE
            color = Color.GREEN
        }
    }

    fun setAlignment(hAlign: HorizontalAlign, vAlign: VerticalAlign) {
        this.hAlign = hAlign
        this.vAlign = vAlign
    }

    fun setBorderPaint(paint: Paint?) {
        // Mutates the caller's paint: its style becomes STROKE, so it only outlines the shape.
        paint?.style = Paint.Style.STROKE
        borderPaint = paint
    }

    fun setArrowHalfWidthValue(value: Float) {
        this.arrowHalfWidth = value
    }

    protected fun setArrowHeightValue(value: Float) {
        this.arrowHeight = value
    }

    fun setBoundsEnabled(enabled: Boolean) {
        // Enabling allocates a fresh rect each time; disabling drops it.
        boundsRect = if (enabled) {
            RectF()
        } else null
        boundsEnabled = enabled
    }

    override fun draw(c: Canvas, x: Float, y: Float, angle: Float) {
        if (!isVisible()) return

        // save/restore brackets every translate and the rotate below, so the caller's canvas state
        // is unchanged afterward.
        c.save()
        if (boundsEnabled) boundsRect?.set(bounds)
        // Moves the top-left of bounds onto (x, y); the alignment steps then shift so the pivot
        // lands there instead. Example: bounds (0,0,100,40), x=200, y=300, TOP and CENTER,
        // arrowHeight 10: the total shift is (190, 260), and pivot (10, 40) maps to (200, 300).
        translateCanvas(c, x - bounds.left, y - bounds.top)
        // BOTTOM puts the pivot on the top edge, TOP on the bottom edge after lifting the body by
        // its height, and CENTER arrowHalfWidth below the top.
        val yPivot = when (vAlign) {
            VerticalAlign.BOTTOM -> bounds.top
            VerticalAlign.TOP -> {
                translateCanvas(c, 0f, -bounds.height())
                bounds.bottom
            }
            else -> {
                translateCanvas(c, 0f, -arrowHalfWidth)
                bounds.top + arrowHalfWidth
            }
        }
        // RIGHT puts the pivot on the left edge, LEFT on the right edge after shifting by the
        // width, and CENTER arrowHeight right of the left edge.
        val xPivot = when (hAlign) {
            HorizontalAlign.RIGHT -> bounds.left
            HorizontalAlign.LEFT -> {
                translateCanvas(c, -bounds.width(), 0f)
                bounds.right
            }
            else -> {
                translateCanvas(c, -arrowHeight, 0f)
                bounds.left + arrowHeight
            }
        }
        c.rotate(angle, xPivot, yPivot) // rotation pivot is where the Arrow should point to

        // These shifts happen after rotation, so they follow the rotated axes; a CENTER axis gets
        // no offset.
        when (vAlign) {
            VerticalAlign.TOP -> translateCanvas(c, 0f, -arrowOffset)
            VerticalAlign.BOTTOM -> translateCanvas(c, 0f, arrowOffset)
            else -> {}
        }
        when (hAlign) {
            HorizontalAlign.RIGHT -> translateCanvas(c, arrowOffset, 0f)
            HorizontalAlign.LEFT -> translateCanvas(c, -arrowOffset, 0f)
            else -> {}
        }

        // The background is drawn first so the content draws over it.
        drawBackground(c)
        drawContent(c)

        c.restore()
    }

    abstract fun drawContent(c: Canvas)

    abstract fun isVisible(): Boolean

    abstract fun setText(text: String)

    /**
     * All translations go through here so boundsRect stays in step with the canvas.
     */
    private fun translateCanvas(canvas: Canvas, dx: Float, dy: Float) {
        canvas.translate(dx, dy)
        if (boundsEnabled) boundsRect?.offset(dx, dy)
    }

    private fun addEdge(path: Path, start: Float, end: Float, y: Float, hasArrow: Boolean, arrowSize: Float,
                        hasRadius: Boolean, radius: Float) {
        // Draws one horizontal side from the current point to end at height y; with neither arrow
        // nor radius it is a single straight line.
        if (!hasRadius && !hasArrow) {
            path.lineTo(end, y)
            return
        }
        // The notch is centered between start and end, arrowSize wide on each side and arrowSize
        // deep toward smaller y. Example: start 0, end 100, arrowSize 8 gives (42,y), (50,y-8),
        // (58,y).
        if (hasArrow) {
            val xPivot = start + (end - start) / 2f
            path.lineTo(xPivot - arrowSize, y)
            path.lineTo(xPivot, y - arrowSize)
            path.lineTo(xPivot + arrowSize, y)
        }
        // With a radius the line stops radius short of end, and a 90° arc from 270° turns the
        // corner, ending at (end, y + radius). Example: end 100, radius 8 gives a line to 92 and
        // an arc in (84, y, 100, y+16).
        if (hasRadius) {
            path.lineTo(end - radius, y)

            arcRectHolder.set(end - 2 * radius, y, end, y + 2 * radius)
            path.arcTo(arcRectHolder, 270f, 90f, false)
        } else {
            path.lineTo(end, y)
        }
    }

    /*
     * The arrow is looking like this at the start (HorizontalAlign.CENTER + VerticalAlign.BOTTOM):
     *          -> point of Arrow
     *      ^
     *     / \
     *    /___\
     *    |   |
     *    |___|
     *
     * So we have to start on top-left. in this case at y = bounds.top and then rotate the path
     * by -90 degrees after every edge, starting at the top for every time.
     */
    private fun buildArrowPath(canvas: Canvas, arrowPos: Float) {
        // Corner rounding here depends only on cornerRadius > 0.
        val hasRadius = cornerRadius > 0
        val path = arrowPathHolder.apply { reset() }
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()
        // Each transform rotates the whole path built so far a quarter turn about the bounds
        // center. The four rotations add up to 360°, so the path is back in its original
        // orientation before close.
        matrixHolder.apply {
            reset()
            postRotate(-90f, centerX, centerY)
        }

        val left = bounds.left
        val right = bounds.right
        val edgeY = bounds.top

        if (!hasRadius) {
            path.moveTo(left, edgeY)
        } else {
            // The start moves right by cornerRadius so the arc of the last edge meets it.
            path.moveTo(left + cornerRadius, edgeY)
        }

        // At most one edge gets the notch, and only when exactly one alignment axis is CENTER.
        // CENTER on both axes, or two side alignments, give a plain outline.
        var doArrow = hAlign == HorizontalAlign.CENTER && vAlign == VerticalAlign.BOTTOM
        addEdge(path, left, right, edgeY, doArrow, arrowPos, hasRadius, cornerRadius)

        path.transform(matrixHolder)
        // The later edges take their spans from arrowHalfWidth and arrowHeight around the center,
        // in the rotated frame.
        val arrowXStart = centerX - arrowHalfWidth
        val arrowXEnd = centerX + arrowHalfWidth
        doArrow = vAlign == VerticalAlign.CENTER && hAlign == HorizontalAlign.LEFT
        addEdge(path, arrowXStart, arrowXEnd, centerY - arrowHeight, doArrow, arrowPos, hasRadius, cornerRadius)

        path.transform(matrixHolder)
        val witdhStart = centerX - arrowHeight
        val witdhEnd = centerX + arrowHeight
        doArrow = hAlign == HorizontalAlign.CENTER && vAlign == VerticalAlign.TOP
        addEdge(path, witdhStart, witdhEnd, bounds.top, doArrow, arrowPos, hasRadius, cornerRadius)

        path.transform(matrixHolder)
        addEdge(path, centerX - arrowHalfWidth, centerX + arrowHalfWidth, centerY - arrowHeight,
            vAlign == VerticalAlign.CENTER && hAlign == HorizontalAlign.RIGHT, arrowPos, hasRadius, cornerRadius
        )

        path.transform(matrixHolder)
        path.close()
    }

    private fun drawBackground(canvas: Canvas) {
        when (backgroundStyle) {
            LabelRenderer.BubbleShape.Rect -> {
                canvas.drawRect(bounds, fillPaint)
                borderPaint?.let { canvas.drawRect(bounds, it) }
            }
            LabelRenderer.BubbleShape.RoundedRect -> {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint)
                borderPaint?.let { canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, it) }
            }
            LabelRenderer.BubbleShape.Circle -> {
                // The radius is half the larger side, so the circle covers all of bounds; 100×40
                // gives 50.
                val radius = max(bounds.height(), bounds.width()) / 2f
                val cX = bounds.centerX()
                val cY = bounds.centerY()
                canvas.drawCircle(cX, cY, radius, fillPaint)
                borderPaint?.let { canvas.drawCircle(cX, cY, radius, it) }
            }
            LabelRenderer.BubbleShape.RectWithArrow -> {
                // The notch size is arrowOffset capped by defaultRadius, and for vertical CENTER
                // also by half the height. Example: offset 30, default 16, height 20 gives 10.
                val offset = min(arrowOffset, defaultRadius)
                val pos = if (vAlign == VerticalAlign.CENTER) min(offset, bounds.height() / 2f) else offset

                // Rebuilt from the current bounds and alignments on every draw.
                buildArrowPath(canvas, pos)
                canvas.drawPath(arrowPathHolder, fillPaint)
                borderPaint?.let { canvas.drawPath(arrowPathHolder, it) }
            }
            // No shape; only drawContent paints.
            LabelRenderer.BubbleShape.None -> {}
        }
    }
}
