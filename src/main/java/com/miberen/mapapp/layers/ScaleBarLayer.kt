/*
 * Draws a scale bar with end ticks and a distance label near the bottom of the map. It is anchored
 * to the left edge or, with ANCHOR_RIGHT, to the right edge. onDraw compares zoom, center
 * longitude, scale factor and unit system with the values kept from the last recompute. When any
 * of them changed, or the map reports ready, it asks one reused DistanceScale for a step length,
 * the bar's pixel width and the label. The drawing helpers only read these cached fields, and
 * reset restores the remembered values to their start state so the next draw recomputes.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import com.miberen.mapapp.OutlinedTextPainter
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import app.util.UnitFormatter
import kotlin.math.PI
import kotlin.math.abs

/**
 * A scale bar layer.
 */
class ScaleBarLayer(
    ctx: Context,
    private val barLength: Int,
    private val margin: Float,
    private var bottomOffset: Float,
    strokeWidth: Float,
    private val anchorSide: Int
) : MapLayer() {

    companion object {
        const val ANCHOR_RIGHT = 1
    }

    /**
     * This keeps the constructor's bottomOffset; setBottomOffset never changes it, and
     * getBaseScale returns it.
     */
    private val baseScale = bottomOffset
    private val linePaint = Paint().apply {
        setColor(Color.BLACK)
        setStrokeWidth(strokeWidth)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private var label = ""
    private val textStyle: OutlinedTextPainter = OutlinedTextPainter(ctx).apply {
        setTextColor(Color.BLACK)
        setOutlineColor(Color.LTGRAY)
        setTextSize(ctx.resources.getDimension(AppResources2.DimenRes.textSize))
    }

    /**
     * These start values force a recompute on the first draw, and reset writes them back.
     */
    private var lastZoom = -1
    private var lastCenterLon = -180.0
    private var lastUnit = 0
    private var lastZoomScale = 0f

    private var scaleLengthPx = 0
    private var barHalfWidth = 0
    private var tickOffset = 0
    private var barY = 0.0f

    private val degToRad = PI.toFloat() / 180f


    private val appContext = ctx.applicationContext

    private var mapView: TiledMapView? = null

    private val tickLengthPx: Float = ctx.resources.getDimension(AppResources2.DimenRes.padding)

    private val center = AGeoPoint()

    init {
        val res = ctx.resources
        val shadowWidth = res.getDimension(AppResources2.DimenRes.strokeWidth)
        // The stroke width dimension serves as both the blur radius and the x and y offset of a
        // white shadow behind the black lines.
        linePaint.setShadowLayer(shadowWidth, shadowWidth, shadowWidth, Color.WHITE)
    }


    private fun drawHorizontalBar(canvas: Canvas, y: Float) {
        val startX = margin
        // The bar runs rightwards from margin by barHalfWidth. Ticks reach tickLengthPx above and
        // below each end, and the label's bottom sits at the top of the ticks.
        val stopX = startX + barHalfWidth
        canvas.drawLine(startX, y, stopX, y, linePaint)

        val marginY1 = y - tickLengthPx
        val marginY2 = y + tickLengthPx
        canvas.drawLine(startX, marginY1, startX, marginY2, linePaint)
        canvas.drawLine(stopX, marginY1, stopX, marginY2, linePaint)

        textStyle.drawOutlinedText(
            canvas = canvas,
            text = label,
            left = startX + tickOffset,
            bottom = marginY1
        )
    }

    private fun drawMirroredBar(canvas: Canvas, y: Float, mapWidth: Float) {
        // The bar ends margin pixels from the right edge; with width 1080, margin 16 and
        // barHalfWidth 200, it runs from 864 to 1064.
        val stopX = mapWidth - (margin + barHalfWidth)
        val startX = stopX + barHalfWidth
        canvas.drawLine(stopX, y, startX, y, linePaint)

        val marginY1 = y - tickLengthPx
        val marginY2 = y + tickLengthPx
        canvas.drawLine(stopX, marginY1, stopX, marginY2, linePaint)
        canvas.drawLine(startX, marginY1, startX, marginY2, linePaint)

        textStyle.drawOutlinedText(
            canvas = canvas,
            text = label,
            left = stopX + tickOffset,
            bottom = marginY1
        )
    }

    private fun getScale(mapView: TiledMapView, unitSystem: Int): DistanceScale {
        val scale = mapView.metersPerPixel
        // unit system 2 is shown in miles, all others in meters
        return when (unitSystem) {
            2 -> getCachedScale(scale, DistanceScale.DistanceUnit.Miles)
            else -> getCachedScale(scale, DistanceScale.DistanceUnit.Meters)
        }
    }

    /**
     * Cached scale, reused for each new distance.
     */
    private var cachedScale: DistanceScale? = null

    /**
     * Helper function to avoid creating new object instances from the onDraw() method.
     */
    private fun getCachedScale(distance: Double, distanceUnit: DistanceScale.DistanceUnit): DistanceScale {
        // Once created, the same instance is updated in place on every recompute.
        cachedScale?.also {
            return it.setDistance(distance, distanceUnit)
        }
        return DistanceScale(distance, distanceUnit).also { cachedScale = it }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val currZoom = mapView.zoomLevel
        mapView.getMapCenter(center)
        val view = mapView as View
        val centerLon = center.longitude
        val scale = mapView.baseScale * mapView.overZoomFactor
        val currUnit = UnitFormatter.unitSystem
        // The center longitude counts as changed only when it has moved more than 0.1 degrees
        // since the last recompute.
        if (mapView.isReady || currZoom != lastZoom || abs(centerLon - lastCenterLon) > 0.1 ||scale != lastZoomScale || currUnit != lastUnit) {
            val distanceScale = getScale(mapView, currUnit)

            scaleLengthPx = distanceScale.findScaleStep(barLength)
            barHalfWidth = (scaleLengthPx / distanceScale.distanceMeters).toInt()
            // Shifting right by one halves the width, so 201 gives 100; the label starts that far
            // to the right of the bar's start.
            tickOffset = barHalfWidth shr 1

            label = distanceScale.formatDistance(appContext, scaleLengthPx)

            lastZoom = currZoom
            this.lastCenterLon = centerLon
            lastZoomScale = scale
            lastUnit = currUnit

            barY = view.bottom - bottomOffset
            // This is kept so that setBottomOffset can move barY between draws.
            this.mapView = mapView
        }

        if (anchorSide == ANCHOR_RIGHT) {
            drawMirroredBar(canvas, barY, view.width.toFloat())
        } else {
            drawHorizontalBar(canvas, barY)
        }
    }

    fun reset() {
        lastZoom = -1
        lastCenterLon = -180.0
        lastUnit = 0
        lastZoomScale = 0f
    }

    fun getBaseScale(): Float {
        return baseScale
    }

    fun setBottomOffset(offset: Float): Boolean {
        // Returns false and changes nothing for the same offset. Until onDraw has stored a map
        // view, the new offset reaches barY only at the next recompute.
        if (bottomOffset == offset) return false
        bottomOffset = offset
        mapView?.also {
            barY = (it as View).bottom - offset
        }
        return true
    }
}
