/*
 * Marks one geographic position with a ring and two thin lines that cross the whole view at that
 * point. The constructor stores the position through setPosition when visible is true; otherwise
 * the caller must call setPosition later. onDraw draws nothing until that has happened. On each
 * draw the stored latitude and longitude are turned into the shared center point, and the lines
 * are painted before the ring so the ring sits on top.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView
import app.route.FloatPoint

/**
 * Draws a simple crosshair on a map at a given location.
 *
 */
class CrosshairLayer2(
    ctx: Context,
    visible: Boolean = false,
    lat: Double = 0.0,
    lon: Double = 0.0
) : MapLayer() {

    /**
     * One stroke paint serves both ring passes, and onDraw rewrites its width and color before
     * each circle.
     */
    private val crosshairPaint = Paint().apply {
        style = Paint.Style.STROKE
        setColor(Color.parseColor("#cc3333cc"))
        isAntiAlias = true
    }

    private val shadowPaint = Paint().apply {
        style = Paint.Style.STROKE
        setColor(Color.parseColor("#88888888"))
        setStrokeWidth(1f)
    }

    private val highlightColor = Color.parseColor("#ccffffff")
    private val shadowColor = Color.parseColor("#cc000000")

    private var hasPosition = false
    private var latitude = 0.0
    private var longitude = 0.0
    private val center = FloatPoint()

    private var radius: Float
    private val innerStrokeWidth: Float
    private val outerStrokeWidth: Float

    init {
        val res = ctx.resources
        radius = res.getDimension(AppResources2.DimenRes.crosshairRadius)
        outerStrokeWidth = res.getDimension(AppResources2.DimenRes.padding)
        innerStrokeWidth = res.getDimension(AppResources2.DimenRes.strokeWidth)

        // With visible false, the lat and lon arguments are ignored and the layer stays blank
        // until setPosition is called.
        if (visible) {
            setPosition(lat, lon)
        }
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (hasPosition) {
            mapView.zoomAt(latitude, longitude, center, true)
            val view = mapView as View
            val w = view.width.toFloat()
            val h = view.height.toFloat()

            // The lines run from 0 to the view's width and height, so they cross the full view
            // through the marked point.
            c.drawLine(0f, center.y, w, center.y, shadowPaint)
            c.drawLine(center.x, 0f, center.x, h, shadowPaint)

            // The circle is drawn twice at the same radius: first the wider outer stroke in the
            // highlight color, then the narrower inner stroke in the shadow color on top, leaving
            // a light edge around a dark ring.
            crosshairPaint.strokeWidth = outerStrokeWidth
            crosshairPaint.color = highlightColor
            c.drawCircle(center.x, center.y, radius, crosshairPaint)
            crosshairPaint.strokeWidth = innerStrokeWidth
            crosshairPaint.color = shadowColor
            c.drawCircle(center.x, center.y, radius, crosshairPaint)
        }
    }

    fun setPosition(lat: Double, lon: Double) {
        latitude = lat
        longitude = lon
        hasPosition = true
    }
}
