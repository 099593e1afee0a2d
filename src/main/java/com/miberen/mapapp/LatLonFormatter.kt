/*
 * Draws a latitude/longitude grid with coordinate labels onto a tiled map canvas. Below
 * uniqueTileZoomLevel, onDraw draws only fixed lines through drawMeridian and drawParallel.
 * Otherwise it limits the visible box to ±85° latitude and ±180° longitude, and picks the grid
 * spacing from how many degrees a fixed pixel distance covers at the view centre. It then walks
 * the rounded range in those steps. stepCategory sets each line's category by the first 10/5/2 ×
 * 10^n multiple the value matches, scanning from large to small. The step-size helpers share
 * viewRect, a matrix and point buffers, so onDraw must fill viewRect first and call them one after
 * another.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import com.miberen.mapapp.R.dimen as DimenRes
import app.resources.ResourceIdsH
import app.util.AppLog
import app.util.GeoUtils
import app.util.MathUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Map overlay drawing a latitude/longitude grid with labels.
 *
 * @param ctx Context
 */
class LatLonFormatter(ctx: Context) : BaseLineOverlay(ctx) {

    /**
     * These are the factors niceStep tries in order, so every grid step is 1, 2 or 5 times a power
     * of ten.
     */
    private val NICE_STEPS = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Filled by mapView.invalidateRect in onDraw before either step-size helper reads its centre,
     * which is both the rotation pivot and the sampling origin.
     */
    private val viewRect = Rect()
    /**
     * Scratch matrix and buffers shared by latStepSize and lonStepSize; each call resets and
     * overwrites them, so the two must not run at the same time.
     */
    private val rotationMatrix = Matrix()
    private val floatBuf1 = FloatArray(2)
    private val floatBuf2 = FloatArray(2)
    private val geoBuf1 = AGeoPoint()
    private val geoBuf2 = AGeoPoint()

    /**
     * Receives the map centre in onDraw; its latitude is the far end of each longitude-label
     * segment.
     */
    private val boundsGeo = AGeoPoint()
    /**
     * Divisors that categoryIndex scales by 10^(i-1) and compares against microdegrees: at i = 1
     * they are 10°, 5° and 2°, and at i = 0 they are 1°, 0.5° and 0.2°.
     */
    private val distances = intArrayOf(10000000, 5000000, 2000000)
    private var drawLatLabels: Boolean = true
    /**
     * Pixel distance measured at the centre to choose the grid-line spacing in onDraw.
     */
    private val textSize: Float = ctx.resources.getDimension(DimenRes.default_text_size)

    /**
     * Top-aligned labels, used for longitude values in onDraw and by drawParallel.
     */
    private val topLabels = TextLabel(ctx, null, baseWidth, lineColor, mainColor,
            HorizontalAlign.CENTER, VerticalAlign.TOP)
    /**
     * Right-aligned labels, used for latitude values in onDraw and by drawMeridian.
     */
    private val rightLabels = TextLabel(ctx, null, baseWidth, accentColor, borderColor,
            HorizontalAlign.RIGHT, VerticalAlign.CENTER)

    private fun drawMeridian(canvas: Canvas, mapView: TiledMapView, deg: Double) {
        // zoomToBox fills startPoint and endPoint for the line at deg; the line is drawn in
        // category 0 and labelled at its start point, turned with the map.
        mapView.zoomToBox(deg, -180.0, deg, 180.0, startPoint, endPoint, true)
        drawLine(canvas, startPoint, endPoint, 0)
        rightLabels.arrowOffset = gapLength
        rightLabels.setText3(GeoUtils.formatCoordinateAlt(deg))
        rightLabels.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    private fun drawParallel(canvas: Canvas, mapView: TiledMapView, deg: Double) {
        // Same as drawMeridian, except that deg goes in the second and fourth zoomToBox arguments
        // and the top label uses dotRadius as its offset.
        mapView.zoomToBox(-85.0, deg, 85.0, deg, startPoint, endPoint, true)
        drawLine(canvas, startPoint, endPoint, 0)

        topLabels.arrowOffset = dotRadius
        topLabels.setText3(GeoUtils.formatCoordinateAlt(deg))
        topLabels.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    /**
     * Counts how many of the distance steps (from the largest order of magnitude downwards)
     * are passed before one divides the value evenly.
     */
    private fun categoryIndex(value: Double, maxOrderOfMagnitude: Int, stepExponent: Int): Int {
        // Multiples of 10, including 0, get the lowest index without scanning.
        if (isRoundValue(value)) {
            return 0
        }

        // Works in whole microdegrees so the remainder test is an integer one; the cast truncates
        // toward zero.
        val degInt = (value * 1E6).toInt()

        var idx = 0
        // Scans each magnitude from maxOrderOfMagnitude down to stepExponent with three divisors
        // each, counting every divisor that fails. Example: value 2.5 with range 1 down to -1
        // gives 2,500,000; 10°, 5°, 2° and 1° leave remainders and 0.5° divides, so the result is
        // 4.
        for (i in maxOrderOfMagnitude downTo stepExponent) {
            for (j in 0 until distances.size) {
                val f = Math.pow(10.0, (i - 1).toDouble())
                val m = (distances[j] * f).toInt()
                val c = degInt % m
                if (c == 0) {
                    return idx
                }
                idx++
            }
        }

        // No divisor matched, so the count equals the number of divisors tested.
        return idx
    }

    /**
     * Maps a grid value to a line category between 0 and 3, rounder values getting lower ones.
     */
    private fun stepCategory(
        value: Double,
        maxOrderOfMagnitude: Int,
        stepExponent: Int
    ): Int {
        // Rounds to as many decimals as the step exponent's magnitude, which strips the drift from
        // onDraw's repeated addition so that exact multiples pass the remainder test.
        val v = MathUtils.roundToDecimals(value, abs(stepExponent))
        val cat = categoryIndex(v, maxOrderOfMagnitude, stepExponent)
        // The number of divisors categoryIndex can test, used to normalise its index.
        val d = ((1 + abs(maxOrderOfMagnitude - stepExponent)) * distances.size).toDouble()

        AppLog.log("val: $v (" + (1E6 * v).toInt() + "), cat: $cat , d  : $d")

        // Scales the index to 0..3. In the 2.5 example, d = 9 and 4 / 9 × 3 = 1.33, which rounds
        // to 1. When maxOrderOfMagnitude is at least stepExponent, cat never exceeds d, so the
        // result stays at most 3.
        return ((cat.toDouble() / d) * 3.0).roundToInt()
    }

    /**
     * Determines a sensible latitude step size (in degrees) based on the current
     * map rotation.
     *
     * @param mapView   The current [TiledMapView].
     * @param requiredPixels Pixel distance over which the step is measured.
     * @return A nice step size in degrees.
     */
    private fun latStepSize(mapView: TiledMapView, requiredPixels: Float): Double {
        val half = requiredPixels / 2
        val centerX = viewRect.centerX().toFloat()
        val centerY = viewRect.centerY().toFloat()

        rotationMatrix.reset()
        // Rotating the sample points about the view centre measures the distance along the rotated
        // screen's vertical axis.
        rotationMatrix.postRotate(mapView.mapRotation, centerX, centerY)

        // Points half the pixel distance above and below the center
        floatBuf1[0] = centerX
        floatBuf1[1] = centerY - half
        rotationMatrix.mapPoints(floatBuf1)
        mapView.screenToGeo(floatBuf1[0], floatBuf1[1], geoBuf1)

        floatBuf2[0] = centerX
        floatBuf2[1] = centerY + half
        rotationMatrix.mapPoints(floatBuf2)
        mapView.screenToGeo(floatBuf2[0], floatBuf2[1], geoBuf2)

        // The latitude span between the two samples, snapped to 1, 2 or 5 × 10^n.
        val diffLat = abs(geoBuf2.latitude - geoBuf1.latitude)
        return niceStep(diffLat)
    }

    /**
     * Determines a sensible longitude step size (in degrees) based on the current
     * map rotation.
     *
     * @param mapView The current [TiledMapView].
     * @param requiredPixels Pixel distance over which the step is measured.
     * @return A nice step size in degrees.
     */
    private fun lonStepSize(mapView: TiledMapView, requiredPixels: Float): Double {
        val half = requiredPixels / 2
        val centerX = viewRect.centerX().toFloat()
        val centerY = viewRect.centerY().toFloat()

        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, centerX, centerY)

        // The horizontal counterpart of latStepSize: samples half the distance left and right of
        // the centre before rotating.
        floatBuf1[0] = centerX - half
        floatBuf1[1] = centerY
        rotationMatrix.mapPoints(floatBuf1)
        mapView.screenToGeo(floatBuf1[0], floatBuf1[1], geoBuf1)

        floatBuf2[0] = centerX + half
        floatBuf2[1] = centerY
        rotationMatrix.mapPoints(floatBuf2)
        mapView.screenToGeo(floatBuf2[0], floatBuf2[1], geoBuf2)

        val diffLon = abs(geoBuf2.longitude - geoBuf1.longitude)
        return niceStep(diffLon)
    }

    /**
     * Snap a raw range to one of nice increments: 1, 2, 5 (×10^n)
     */
    private fun niceStep(range: Double): Double {
        var exp = MathUtils.orderOfMagnitude(range)
        // Example: with exp -1 and range 0.3, the ratio 3 is under 5, and steps 0.1, 0.2 and 0.5
        // give ratios 3, 1.5 and 0.6, so 0.5 is returned. A range of 0.7 has ratio 7, which raises
        // exp to 0, and returns 1.
        if (range / 10.0.pow(exp.toDouble()) >= 5.0) {
            exp++
        }
        // Take the smallest increment that is larger than the range
        for (mult in NICE_STEPS) {
            val step = 10.0.pow(exp.toDouble()) * mult
            if (range / step < 1.0) {
                return step
            }
        }
        // Reached only when not even 5 × 10^exp exceeds the range.
        return 1.0
    }

    private fun isRoundValue(value: Double): Boolean {
        // True for multiples of 10 degrees such as 0, 10 or -20.
        return value % 10 == 0.0
    }

    override var baseWidth: Float
        get() = super.baseWidth
        set(width) {
            // Keeps both label sets' text size equal to the line width whenever the width changes.
            super.baseWidth = width
            topLabels.setTextSize2(width)
            rightLabels.setTextSize2(width)
        }

    /**
     * Below the uniqueTileZoomLevel only a few fixed lines are drawn. Otherwise grid lines
     * with a step size fitting the visible area are drawn, optionally with labels.
     * @param canvas Canvas
     * @param mapView MapView
     * @param drawTarget DrawTarget
     */
    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // At coarse zoom only these six fixed lines are drawn, and the adaptive grid is skipped.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            drawMeridian(canvas, mapView, -85.0)
            drawMeridian(canvas, mapView, 0.0)
            drawMeridian(canvas, mapView, 85.0)

            drawParallel(canvas, mapView, -180.0)
            drawParallel(canvas, mapView, 0.0)
            drawParallel(canvas, mapView, 180.0)
            return
        }

        mapView.getVisibleBoundingBox(bbox)
        // Must come before the step-size calls, which read viewRect's centre.
        mapView.invalidateRect(viewRect)
        mapView.getMapCenter(boundsGeo)

        // Limit the visible box to the latitude and longitude range the grid covers.
        val maxLat: Double = min(bbox.getNorth(), 85.0)
        val minLat: Double = max(bbox.getSouth(), -85.0)
        val minLon: Double = max(bbox.getWest(), -180.0)
        val maxLon: Double = min(bbox.getEast(), 180.0)

        // textSize pixels set the grid spacing here; dashLength pixels set the label spacing
        // further down.
        val lonStepSize = lonStepSize(mapView, textSize)
        val latStepSize = latStepSize(mapView, textSize)

        // first, adjust to exact increment above or below
        val lonFromRounded = max(MathUtils.floorToMultiple(minLon, lonStepSize), -180.0)
        val lonToRounded = min(MathUtils.ceilToMultiple(maxLon, lonStepSize), 180.0)
        val latFromRounded = max(MathUtils.floorToMultiple(minLat, latStepSize), -85.0)
        val latToRounded = min(MathUtils.ceilToMultiple(maxLat, latStepSize), 85.0)

        // The upper bound is never below the lower one; its order of magnitude and the step's
        // order bound the divisor scan in stepCategory.
        val lonTo = max(lonFromRounded, lonToRounded)
        val latTo = max(latFromRounded, latToRounded)

        val numMaxExpLon = MathUtils.orderOfMagnitude(lonTo)
        val numMaxExpLat = MathUtils.orderOfMagnitude(latTo)

        val numStepExpLon = MathUtils.orderOfMagnitude(lonStepSize)
        val numStepExpLat = MathUtils.orderOfMagnitude(latStepSize)

        // Draw longitude lines
        val maxBBLat = min(bbox.getNorth(), bbox.getSouth())
        val minBBLat = max(bbox.getNorth(), bbox.getSouth())
        var lon = lonFromRounded
        // The end bound is inclusive; drift from repeated addition is absorbed by stepCategory's
        // rounding.
        while (lon <= lonToRounded) {
            val cat = stepCategory(lon, numMaxExpLon, numStepExpLon)
            mapView.zoomAt(maxBBLat, lon, startPoint, true)
            mapView.zoomAt(minBBLat, lon, endPoint, true)
            drawLine(canvas, startPoint, endPoint, cat)
            lon += lonStepSize
        }

        // Draw latitude lines
        val minBBLon = min(bbox.getWest(), bbox.getEast())
        val maxBBLon = max(bbox.getWest(), bbox.getEast())
        var lat = latFromRounded
        while (lat <= latToRounded) {
            val cat: Int = stepCategory(lat, numMaxExpLat, numStepExpLat)
            AppLog.log("easting step cat: $cat")
            mapView.zoomAt(lat, minBBLon, startPoint, true)
            mapView.zoomAt(lat, maxBBLon, endPoint, true)

            AppLog.log("reuse0: $startPoint")
            AppLog.log("reuse1: $endPoint")

            drawLine(canvas, startPoint, endPoint, cat)
            lat += latStepSize
        }

        // Draw the labels
        if (drawLatLabels) {
            val rotation = mapView.mapRotation
            // |sin 2θ| is 0 at 0°, 90° and 180° and 1 at 45°, so with baseWidth 2 a 45° rotation
            // moves top labels 6 units beyond dotRadius.
            val rotateOffset = abs(sin(2 * rotation * (Math.PI / 180.0))).toFloat()
            val topOffset = dotRadius + (3 * baseWidth * rotateOffset)

            val lonLabelStepSize = lonStepSize(
                mapView,
                dashLength
            )
            val latLabelStepSize = latStepSize(
                mapView,
                dashLength
            )
            // Labels start at the first multiple inside the box and run inclusively to one step
            // past the last one.
            var i = MathUtils.ceilToMultiple(minLon, lonLabelStepSize)
            val j = MathUtils.floorToMultiple(maxLon, lonLabelStepSize) + lonLabelStepSize
            while (i <= j) {
                // A segment from latitude -85 up to the map centre at longitude i; its start point
                // anchors the label.
                mapView.zoomToBox(
                    -85.0,
                    i,
                    boundsGeo.latitude,
                    i,
                    startPoint,
                    endPoint,
                    true
                )

                topLabels.arrowOffset = topOffset
                topLabels.setText3(GeoUtils.formatCoordinateAlt(i))
                topLabels.draw(canvas, startPoint.x, startPoint.y, rotation)

                i += lonLabelStepSize
            }

            // Latitude labels sit where each parallel meets the grid's western start,
            // lonFromRounded.
            i = MathUtils.ceilToMultiple(minLat, latLabelStepSize)
            val k = MathUtils.floorToMultiple(maxLat, latLabelStepSize) + latLabelStepSize
            while (i <= k) {
                mapView.zoomToBox(
                    i,
                    lonFromRounded,
                    i,
                    lonFromRounded + lonLabelStepSize,
                    startPoint,
                    endPoint,
                    true
                )

                rightLabels.arrowOffset = gapLength
                rightLabels.setText3(GeoUtils.formatCoordinateAlt(i))
                rightLabels.draw(canvas, startPoint.x, startPoint.y, rotation)

                i += latLabelStepSize
            }
        }
    }


    /**
     * Get the description of this overlay.
     *
     * @param ctx Context
     * @return String
     */
    override fun getDescription2(ctx: Context): String {
        return ctx.getString(ResourceIdsH.lat_lon_grid)
    }
}
