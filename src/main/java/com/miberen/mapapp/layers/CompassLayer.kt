/*
 * Draws a fixed compass in the canvas's top-left corner: a translucent disc, a two-tone needle
 * turned by the map view's rotation, and a white hub. The constructor builds both needle halves
 * once as paths from resource dimensions. Each draw then only changes paint colors and rotates the
 * canvas around the compass center.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapView

/**
 * A MapLayer that shows a compass.
 */
class CompassLayer (ctx: Context) : MapLayer() {

    private val shadowColor = Color.parseColor("#88888888")
    private val northColor = Color.parseColor("#ffcc3333")
    private val southColor = Color.parseColor("#ff990000")
    private val grayColor = Color.parseColor("#ffcccccc")
    private val lightGrayColor = Color.parseColor("#fff0f0f0")

    private val fillPaint: Paint
    private val strokePaint: Paint
    private val size: Float
    private val halfSize: Float
    private val northPath = Path()
    private val southPath = Path()
    private val padding: Float
    private val radius: Float
    private val tickSize: Float

    init {
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
        }

        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.std_stroke_width)
        }


        size = ctx.resources.getDimension(R.dimen.compass_width)
        halfSize = size / 2f

        padding = ctx.resources.getDimension(R.dimen.std_padding)

        // Worked example: with a compass width of 80 px and padding of 8 px, the center is (48,
        // 48), the disc radius is 72, tickSize is 10 and the needle tip sits 35 px above the
        // center.
        radius = size - padding
        tickSize = size / 8f

        val x = halfSize + padding
        val y = halfSize + padding

        // The north path is the left half of the needle tip: from the center, one tick to the
        // left, then 3.5 ticks up. The south path mirrors it to the right, so together they form
        // one pointed end.
        northPath.apply {
            reset()
            moveTo(x, y)
            lineTo(x - tickSize, y)
            lineTo(x, y - 3.5f * tickSize)
            lineTo(x, y)
            close()
        }

        southPath.apply {
            reset()
            moveTo(x, y)
            lineTo(x + tickSize, y)
            lineTo(x, y - 3.5f * tickSize)
            lineTo(x, y)
            close()
        }
    }

    private fun drawCompass(canvas: Canvas, mapView: TiledMapView) {
        strokePaint.apply {
            // Switching strokePaint to FILL means its stroke width has no effect on the disc or on
            // the hub.
            color = shadowColor
            style = Paint.Style.FILL
        }
        val x = halfSize + padding
        val y = halfSize + padding
        canvas.drawCircle(x, y, radius, strokePaint)
        // Saving and restoring brackets the rotation, so the hub and any later drawing on this
        // canvas are unrotated.
        canvas.save()
        canvas.rotate(mapView.mapRotation, x, y)

        fillPaint.color = northColor
        canvas.drawPath(northPath, fillPaint)
        fillPaint.color = southColor
        canvas.drawPath(southPath, fillPaint)
        // A half turn around the center reuses the same two paths to draw the opposite end of the
        // needle in gray tones.
        canvas.rotate(180f, x, y)
        fillPaint.color = grayColor
        canvas.drawPath(northPath, fillPaint)
        fillPaint.color = lightGrayColor
        canvas.drawPath(southPath, fillPaint)
        canvas.restore()

        strokePaint.apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }

        canvas.drawCircle(x, y, tickSize / 4f, strokePaint)
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        drawCompass(canvas, mapView)
    }
}
