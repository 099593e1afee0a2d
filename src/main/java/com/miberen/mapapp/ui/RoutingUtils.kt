package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * Paints for drawing a measured path or area on the map.
 */
object RoutingUtils {

    /** Fill of a measured area. */
    fun createFillPaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(ctx, R.color.measureFill)
    }

    /** The line of a measured path/area. */
    fun createStrokePaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = ctx.resources.getDimension(R.dimen.measureStrokeWidth)
        color = ContextCompat.getColor(ctx, R.color.measureStroke)
    }

    /** The outline drawn below the line to set it off from the map. */
    fun createOutlinePaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = ctx.resources.getDimension(R.dimen.measureOutlineWidth)
        color = ContextCompat.getColor(ctx, R.color.measureOutline)
    }
}
