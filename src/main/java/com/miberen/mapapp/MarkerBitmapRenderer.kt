/*
 * Draws a location marker onto one of several base tile bitmaps picked by the latitude/longitude
 * quadrant. renderTile selects a MarkerSpec, decodes its drawable, and copies it into a new
 * ARGB_8888 bitmap. It then turns lat/lon into a pixel spot through TileCoordinateConverter,
 * shifted by the spec's flip factors. On that spot it draws a dashed crosshair and a solid circle.
 * Paints and radius are built once in init from resource dimensions and shared by every call.
 */
package com.miberen.mapapp

import common.Dimens
import com.miberen.mapapp.R.dimen as DimenRes
import app.resources.ResourceIdsC
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import kotlin.math.roundToInt

/**
 * Renders a position marker with a dashed crosshair onto a base [Bitmap] that is chosen by
 * latitude and longitude.
 */
class MarkerBitmapRenderer(private val ctx: Context) {

    private val solidPaint: Paint
    private val dashedPaint: Paint
    private val drawCrosshair = true
    private val drawCenterCircle = true
    private val markerRadius: Float

    private val tileMath = TileCoordinateConverter()

    init {
        val paint1 = Paint()
        paint1.style = Paint.Style.STROKE
        paint1.color = Color.parseColor("#ff44bb44")
        paint1.strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        paint1.isAntiAlias = true
        solidPaint = paint1

        val paint2 = Paint()
        paint2.style = Paint.Style.STROKE
        paint2.color = Color.parseColor("#9933cc33")
        paint2.isAntiAlias = true
        paint2.strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        val dashSize = ctx.resources.getDimension(Dimens.dashLength)
        // Dash and gap are both dashSize, so the pattern alternates equal on and off lengths
        // starting at phase 0.
        paint2.pathEffect = DashPathEffect(floatArrayOf(dashSize, dashSize), 0F)
        dashedPaint = paint2

        markerRadius = ctx.resources.getDimension(Dimens.markerRadius)
    }

    private fun spotX(spec: MarkerSpec, lon: Double): Int {
        val tx = tileMath.longitudeToPixelX(lon, spec.rotation, spec.size)
        // The converted pixel is rounded, then flipX * size is subtracted; e.g. size 64 and flipX
        // 1 turn 100.4 into 100 - 64 = 36.
        return tx.roundToInt() - (spec.flipX * spec.size)
    }

    private fun spotY(spec: MarkerSpec, lat: Double): Int {
        val ty = tileMath.latitudeToPixelY(lat, spec.rotation, spec.size)
        return ty.roundToInt() - (spec.flipY * spec.size)
    }

    /**
     * All bounds are strict, so a value on a boundary falls through. Latitude and longitude
     * between -25 and 25 also fall through. Such cases get tileDefault with rotation and both
     * flips 0; e.g. lat 40, lon 10 gives tileDefault.
     */
    private fun selectTileSpec(lat: Double, lon: Double): MarkerSpec = if (lat < 90 && lat > 25) {
        if (lon < 180 && lon > 25) MarkerSpec(ResourceIdsC.tileNorthEast, 64, 1, 1, 0)
        else if (lon < -25 && lon > -180) MarkerSpec(ResourceIdsC.tileNorthWest, 64, 1, 0, 0)
        else MarkerSpec(ResourceIdsC.tileDefault, 64, 0, 0, 0)
    } else if (lat < -25 && lat > -90) {
        if (lon < 180 && lon > 25) MarkerSpec(ResourceIdsC.tileSouthEast, 64, 1, 1, 1)
        else if (lon < -25 && lon > -180) MarkerSpec(ResourceIdsC.tileSouthWest, 64, 1, 0, 1)
        else MarkerSpec(ResourceIdsC.tileDefault, 64, 0, 0, 0)
    } else {
        MarkerSpec(ResourceIdsC.tileDefault, 64, 0, 0, 0)
    }

    fun renderTile(lat: Double, lon: Double): Bitmap {
        val spec = selectTileSpec(lat, lon)
        val bmO = BitmapFactory.decodeResource(ctx.resources, spec.resId, null)

        // The decoded resource is copied into this new bitmap so the marker can be drawn on a
        // canvas of the same dimensions.
        val bmTile = Bitmap.createBitmap(bmO.width, bmO.height, Bitmap.Config.ARGB_8888)

        val spotX = spotX(spec, lon)
        val spotY = spotY(spec, lat)

        val c = Canvas(bmTile)
        c.drawBitmap(bmO, 0f, 0f, null)
        // bmO is recycled right after being drawn, so nothing below may use it.
        bmO.recycle()

        if (drawCrosshair) {
            // Lines run to the spec size, not to the bitmap's width or height.
            val cNewSize = spec.size.toFloat()

            // crosshair
            c.drawLine(0f, spotY.toFloat(), spotX - markerRadius, spotY.toFloat(), dashedPaint)
            // Each half-line stops markerRadius short of the spot, leaving the circle's interior
            // free of the crosshair.
            c.drawLine(spotX + markerRadius, spotY.toFloat(), cNewSize, spotY.toFloat(), dashedPaint)
            c.drawLine(spotX.toFloat(), 0f, spotX.toFloat(), spotY - markerRadius, dashedPaint)
            c.drawLine(spotX.toFloat(), spotY + markerRadius, spotX.toFloat(), cNewSize, dashedPaint)
        }

        if (drawCenterCircle) {
            c.drawCircle(spotX.toFloat(), spotY.toFloat(), markerRadius, solidPaint)
        }

        return bmTile
    }

    /**
     * Defines the base bitmap of the marker.
     *
     * @param resId The drawable resource ID of the base bitmap.
     * @param size The size in pixels.
     * @param rotation Passed on to the pixel conversion.
     * @param flipX Multiplied by [size] and subtracted from the x pixel.
     * @param flipY Multiplied by [size] and subtracted from the y pixel.
     */
    private class MarkerSpec(val resId: Int, val size: Int, val rotation: Int, val flipX: Int, val flipY: Int)
}
