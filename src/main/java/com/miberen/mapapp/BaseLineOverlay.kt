/*
 * Base for map layers that draw straight segments between two points in one of three stroke
 * styles. The init block reads colors and dimensions from resources once and builds a solid paint.
 * It copies that paint into a secondary paint, and copies the secondary paint into a dashed paint,
 * so each copy inherits stroke style, width and anti-aliasing. Subclasses pick a paint by style
 * number or call drawSegment/drawLine, while setColor and setStrokeWidth restyle the paints
 * together.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

import androidx.core.content.ContextCompat

import com.miberen.mapapp.R.dimen as CommonDimens
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.color as ColorIds
import app.route.FloatPoint
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.BBox84

/**
 * A [MapLayer] that draws a line on the map.
 */
abstract class BaseLineOverlay protected constructor(ctx: Context) : MapLayer() {

    private val appContext: Context = ctx.applicationContext

    val bbox = BBox84()

    val startPoint = FloatPoint()
    val endPoint = FloatPoint()

    /**
     * The setter keeps the dash and gap lengths at 5x and 2.5x the width, e.g. 4f gives 20f and
     * 10f; the initial value set here bypasses the setter.
     */
    open var baseWidth: Float = ctx.resources.getDimension(CommonDimens.overlayBaseWidth)
        set(value) {
            field = value

            dashLength = value * 5f
            gapLength = value * 2.5f
        }
    var dashLength = 0f
    var gapLength = 0f

    val dotRadius: Float

    val mainColor: Int
    val accentColor: Int
    val borderColor: Int
    val lineColor: Int
    val strokeColor: Int
    val secondaryColor: Int
    val haloColor: Int
    val trailColor: Int

    private val path = Path()

    private val solidPaint: Paint
    private val secondaryPaint: Paint
    private val dashedPaint: Paint

    init {
        val res = ctx.resources

        val mainColor = ContextCompat.getColor(ctx, ColorIds.overlayMain)
        this.mainColor = mainColor
        accentColor = ContextCompat.getColor(ctx, ColorIds.overlayAccent)
        borderColor = ContextCompat.getColor(ctx, ColorIds.overlayBorder)
        lineColor = ContextCompat.getColor(ctx, ColorIds.overlayLine)
        strokeColor = ContextCompat.getColor(ctx, ColorIds.overlayStroke)
        secondaryColor = ContextCompat.getColor(ctx, ColorIds.overlaySecondary)
        haloColor = ContextCompat.getColor(ctx, ColorIds.overlayHalo)
        trailColor = ContextCompat.getColor(ctx, ColorIds.overlayTrail)

        // Needed because the baseWidth initializer does not run its setter, and the 0f defaults of
        // dashLength and gapLength are assigned after it.
        dashLength = baseWidth * 5f
        gapLength = baseWidth * 2.5f

        dotRadius = res.getDimension(DimenRes.overlayDotRadius)

        solidPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = strokeColor
            strokeWidth = res.getDimension(CommonDimens.overlayStrokeWidth)
            isAntiAlias = true
        }

        // The copy constructor carries over style, stroke width and anti-aliasing; only the color
        // is replaced.
        secondaryPaint = Paint(solidPaint).apply {
            color = secondaryColor
        }

        // The dash pattern uses the stroke width for both on and off intervals, not
        // dashLength/gapLength; a width of 3 gives 3 px on, 3 px off.
        dashedPaint = Paint(secondaryPaint).apply {
            val w = res.getDimension(CommonDimens.overlayStrokeWidth)
            pathEffect = DashPathEffect(floatArrayOf(w, w), 0f)
        }
    }

    /**
     * Style 0 is solid, 1 is secondary, and every other value, negatives included, is dashed.
     */
    protected fun getPaint(style: Int): Paint {
        return when (style) {
            0 -> solidPaint
            1 -> secondaryPaint
            else -> dashedPaint
        }
    }

    /**
     * Setting color replaces the paint's alpha, so alpha 204 of 255 (about 80%) is applied
     * afterwards to the secondary and dashed paints; the solid paint keeps the color's own alpha.
     */
    open fun setColor(color: Int) {
        solidPaint.color = color

        secondaryPaint.color = color
        secondaryPaint.alpha = 204

        dashedPaint.color = color
        dashedPaint.alpha = 204
    }

    /**
     * The dashed paint's strokeWidth is not changed here; only its dash intervals are rebuilt from
     * the new width.
     */
    open fun setStrokeWidth(width: Float) {
        solidPaint.strokeWidth = width
        secondaryPaint.strokeWidth = width
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(width, width), 0f)
    }

    /**
     * Draw one line segment with the appropriate style.
     *
     * @param canvas The canvas to draw into
     * @param x1     X of the first end-point
     * @param y1     Y of the first end-point
     * @param x2     X of the second end-point
     * @param y2     Y of the second end-point
     * @param style  0 for solid, 1 for secondary, any other value for dashed; styles from 3 on are drawn as a path
     */
    fun drawSegment(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, style: Int) {
        val linePaint = getPaint(style)
        // Styles below 3, including negative ones, use drawLine; style 3 and up draw the same
        // paint through a path.
        if (style < 3) {
            canvas.drawLine(x1, y1, x2, y2, linePaint)
        } else {
            // The path is a shared field reused on every call, so it is reset to drop the previous
            // segment.
            path.reset()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            canvas.drawPath(path, linePaint)
        }
    }

    /**
     * Convenience wrapper that unpacks both points into drawSegment.
     */
    fun drawLine(canvas: Canvas, p0: FloatPoint, p1: FloatPoint, style: Int) {
        drawSegment(canvas, p0.x, p0.y, p1.x, p1.y, style)
    }
}
