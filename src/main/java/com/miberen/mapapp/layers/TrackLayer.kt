/*
 * Renders a track as a polyline: each GeoPoint is projected to screen space, drawn as a dot and
 * joined to the previous point by a line. Nothing is drawn for a null or empty list.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import app.route.GeoPoint
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TiledMapView

/**
 * Draws a track based on list of [GeoPoint]s.
 */
class TrackLayer(ctx: Context) : MapLayer() {

    private var points: List<GeoPoint>? = null

    private val linePaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, AppResources2.ColorRes.trackColor)
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.strokeWidth)
    }

    private val pointPaint = Paint().apply {
        color = ContextCompat.getColor(ctx, AppResources2.ColorRes.pointColor)
    }

    private val pointRadius = ctx.resources.getDimension(AppResources2.DimenRes.pointRadius)

    private val previousPoint = FloatPoint()
    private val currentPoint = FloatPoint()

    /**
     * Draws a circle for each point and connects consecutive points with lines.
     */
    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        val points = points
        if (points.isNullOrEmpty()) return

        // Each line is drawn after the current dot, so it overlaps the dots at both ends.
        // previousPoint holds the prior projection and is overwritten only after it has been used,
        // so the first point gets no line.
        points.forEachIndexed { i, geoPoint ->
            mapView.projectPoint(geoPoint, currentPoint)

            canvas.drawCircle(currentPoint.x, currentPoint.y, pointRadius, pointPaint)

            if (i > 0)
                canvas.drawLine(
                    previousPoint.x, previousPoint.y,
                    currentPoint.x, currentPoint.y,
                    linePaint
                )

            previousPoint.setFrom(currentPoint)
        }
    }

    /**
     * The list is stored as given and read again on each draw.
     */
    fun setPoints(points: List<GeoPoint>?) {
        this.points = points
    }
}
