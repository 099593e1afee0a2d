/*
 * Holds a feature's three paints and serves them through the OverlayStyle methods. When a fill is
 * present, it is the main paint and the contour becomes the outline. Without a fill, the contour
 * is the main paint and there is no outline.
 */
package app.geo.features

import android.content.Context
import android.graphics.Paint

/**
 * Paints of a drawn feature: contour, highlighted contour and an optional fill.
 */
open class DrawConfig(
    ctx: Context,
    private val paintContour: Paint,
    private val paintContourHighlighted: Paint,
    private val paintFill: Paint?
) : OverlayStyle {

    private val density = ctx.resources.displayMetrics.density

    fun contourPaint(): Paint = paintContour

    fun highlightPaint(): Paint = paintContourHighlighted

    fun fillPaint(): Paint? = paintFill

    /**
     * Stroke widths scale by the display density, e.g. 2.0 on a density-2 screen.
     */
    override fun strokeScale(): Float = density

    override fun mainPaint(): Paint = paintFill ?: paintContour

    override fun outlinePaint(): Paint? = if (paintFill != null) paintContour else null

    /**
     * Hits are drawn with the highlighted contour.
     */
    override fun hitPaint(): Paint = paintContourHighlighted

    override fun cutHoles(): Boolean = true
}
