/*
 * Draws a fixed crosshair at the center of the map view: four tick lines kept apart from the
 * center by a gap, plus a center dot. Each of these is stroked first with the outline paint and
 * then with the inner paint, so the outline shows around the inner color. The view size is read on
 * a draw that finds viewWidth still zero, and that draw also sets the center, the pivot and the
 * initialized flag that isInitialized and getPivot report. When showLabel is set and the map is
 * zoomed to at least uniqueTileZoomLevel, the formatted coordinates of the map center are drawn at
 * labelY, either as plain text or inside a dark background box.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.min

/**
 * Draw a crosshair on the center of the map view.
 */
class CrosshairLayer(
    ctx: Context,
    private val provider: com.miberen.mapapp.LocationFormatter?,
    strokeWidth: Float,
    color: Int,
    outlineWidth: Float,
    outlineColor: Int,
    private val showLabel: Boolean,
    private val labelY: Int,
    textSize: Float,
    align: Paint.Align?,
    private val boxLabel: Boolean
) : MapLayer() {

    private val innerPaint: Paint = Paint().apply {
        this.strokeWidth = strokeWidth
        this.color = color
    }
    private val outerPaint: Paint = Paint().apply {
        this.strokeWidth = outlineWidth
        this.color = outlineColor
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
    }
    private val backgroundColor = Color.parseColor("#c8454545")
    private val geoPoint = AGeoPoint()
    private var labelPaint: Paint? = null
    private var labelBounds: Rect? = null
    private var labelBackgroundPaint: Paint? = null

    private var initialized = false
    private var viewWidth = 0
    private var viewHeight = 0
    private var centerX = 0f
    private var centerY = 0f
    private var pivotX = 0f
    private var pivotY = 0f
    private val tickMargin = ctx.resources.getDimensionPixelSize(AppResources2.DimenRes.tickMargin)
    private val tickOffset = ctx.resources.getDimensionPixelSize(AppResources2.DimenRes.tickOffset)
    private val tickLength = ctx.resources.getDimensionPixelSize(AppResources2.DimenRes.tickLength)

    /**
     * Builds a crosshair without a coordinate label: the provider is null and showLabel is false,
     * so the label arguments have no effect on drawing.
     */
    constructor(
        ctx: Context,
        strokeWidth: Float,
        color: Int,
        outlineWidth: Float,
        outlineColor: Int,
        labelY: Int = 0,
        textSize: Float = 0f,
        align: Paint.Align? = null,
        boxLabel: Boolean = false
    ) : this(
        ctx, null, strokeWidth, color, outlineWidth, outlineColor,
        false, labelY, textSize, align, boxLabel
    )

    /**
     * The label paints exist only when showLabel is true, and labelBounds only when boxLabel is
     * also true; onDraw dereferences them with !! only inside those same conditions.
     */
    init {
        if (showLabel) {
            labelPaint = Paint().apply {
                typeface = Typeface.MONOSPACE
                this.color = Color.parseColor("#fffcfcfc")
                textAlign = align
                isAntiAlias = true
                this.textSize = textSize
            }
            if (boxLabel) {
                labelBounds = Rect()
            }
            labelBackgroundPaint = Paint().apply {
                this.color = backgroundColor
                style = Paint.Style.FILL
            }
        }
        zIndex = 900
    }

    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        // viewWidth stays zero until a draw reads a nonzero width, so this block runs again on
        // each draw until then; after that the center and pivot keep their values.
        if (viewWidth == 0) {
            val view = mapView as View
            viewWidth = view.width
            viewHeight = view.height
            pivotX = viewWidth / 2f
            centerX = pivotX
            pivotY = viewHeight / 2f
            centerY = pivotY
            initialized = true
        }

        if (showLabel && mapView.zoomLevel >= mapView.uniqueTileZoomLevel) {
            mapView.getMapCenter(geoPoint)
            // Without a provider the label text is empty.
            val txt = provider?.formatCoordinates(
                geoPoint.latitude,
                geoPoint.longitude,
                " "
            ) ?: ""

            if (!boxLabel) {
                canvas.drawText(txt, centerX, labelY.toFloat(), labelPaint!!)
            } else {
                // The background box spans x from 3 to the text width plus 12 and reaches one text
                // height plus 3 above and below labelY. The baseline at labelY plus half the
                // height places the text roughly centered on labelY. For text 20 px high, the box
                // covers labelY-23 to labelY+23 and the baseline sits at labelY+10.
                labelPaint!!.getTextBounds(txt, 0, txt.length, labelBounds)
                val h = labelBounds!!.height() / 2
                canvas.drawRect(
                    3f,
                    (labelY - labelBounds!!.height() - 3).toFloat(),
                    (labelBounds!!.width() + 12).toFloat(),
                    (labelY + labelBounds!!.height() + 3).toFloat(),
                    labelBackgroundPaint!!
                )
                canvas.drawText(txt, 6f, (labelY + h).toFloat(), labelPaint!!)
            }
        }

        // Ticks are capped so they fit inside half the shorter view side after the center gap and
        // margin. For a 400x800 view with offset 10 and margin 20 the cap is 170, so a tickLength
        // of 50 is used unchanged, while a 100 px side caps it at 20.
        val minWH = min(viewWidth, viewHeight)
        val maxTickLength = minWH / 2 - tickOffset - tickMargin
        val tLength = min(tickLength, maxTickLength).toFloat()
        // The left, right, up and down ticks each begin tickOffset away from the center, which
        // leaves a gap around the dot.
        drawTickLine(
            canvas,
            centerX - tickOffset,
            centerY,
            centerX - tickOffset - tLength,
            centerY
        )
        drawTickLine(
            canvas,
            centerX + tickOffset,
            centerY,
            centerX + tickOffset + tLength,
            centerY
        )
        drawTickLine(
            canvas,
            centerX,
            centerY - tickOffset,
            centerX,
            centerY - tickOffset - tLength
        )
        drawTickLine(
            canvas,
            centerX,
            centerY + tickOffset,
            centerX,
            centerY + tickOffset + tLength
        )
        // The outline point is drawn first so the inner point lands on top; the size of each dot
        // follows its paint's stroke width.
        canvas.drawPoint(centerX, centerY, outerPaint)
        canvas.drawPoint(centerX, centerY, innerPaint)
    }

    /**
     * Strokes the segment twice, with the wide outline first and the inner color over it.
     */
    private fun drawTickLine(
        canvas: Canvas,
        startX: Float,
        startY: Float,
        stopX: Float,
        stopY: Float
    ) {
        canvas.drawLine(startX, startY, stopX, stopY, outerPaint)
        canvas.drawLine(startX, startY, stopX, stopY, innerPaint)
    }

    /**
     * Fills the given point (or a new one) with the pivot and returns it.
     */
    fun getPivot(pivot: Point?): Point {
        // Reuses the caller's point when one is given. The pivot coordinates are truncated to
        // ints, so 540.5 becomes 540, and they remain zero until a draw has read the view size.
        val p = pivot ?: Point()

        p[pivotX.toInt()] = pivotY.toInt()

        return p
    }

    /**
     * True once onDraw has read a nonzero view width.
     */
    fun isInitialized(): Boolean {
        return initialized
    }
}
