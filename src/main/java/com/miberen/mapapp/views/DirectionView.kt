/*
 * Draws a direction arrow rotated toward a destination. With no active target it shows a "?"; with
 * one it shows a distance label drawn by DirectionView2. setOrientation stores the negated azimuth
 * and swaps the source indicator icon. setCourseToDestination and setDistanceLabel store values
 * for the next onDraw. onSizeChanged builds the arrow path and the text size from the smaller
 * side, so it must run before the first draw. copyStateFrom lets another DirectionView hand over
 * its target state and angles.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.DashPathEffectFactory
import kotlin.math.min
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.DrawableRes
import app.util.Measure

class DirectionView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet?,
    registerSensorListener: Boolean = false
) : BearingIndicatorView(ctx, attrs, registerSensorListener), CompassListener {

    private val arrowColor: Int

    /**
     * Assigned only in onSizeChanged, while onDraw reads it unconditionally, so the view must be
     * laid out before it draws.
     */
    private lateinit var cArrowPath: Path

    private val fillPaint: Paint
    private val strokePaint: Paint
    private val textPaint: Paint

    private val showDistance = true

    private var distanceLabel: Measure? = null

    private val distanceLabelRenderer: DirectionView2

    /**
     * Rotation taken from the negated azimuth of the current orientation.
     */
    private var bearing = 0.0f

    /**
     * Course to the destination, added to the rotation of the arrow.
     */
    private var courseToDestination = 0.0f

    private var viewWidth = 0
    private var viewHeight = 0
    private var centerX = 0f
    private var centerY = 0f

    private var minSize = 0f

    /**
     * Source whose icon is currently shown. It starts as MAG_SENSOR, so a first MAG_SENSOR
     * orientation leaves the indicator icon untouched.
     */
    private var sourceType: Orientation.Source = Orientation.Source.MAG_SENSOR

    init {
        arrowColor = ContextCompat.getColor(ctx, AppResources2.ColorRes.direction_arrow_fill)

        fillPaint = Paint().apply {
            color = arrowColor
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.view_line_width)
        }

        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(ctx, AppResources2.ColorRes.direction_arrow_stroke)
            strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.outline_width)
        }

        textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#ccffffff")
            textAlign = Paint.Align.CENTER
        }

        distanceLabelRenderer = DirectionView2(context)

        attrs?.apply {
            distanceLabelRenderer.applyAttributes(this)
        }
    }

    override fun copyStateFrom(other: View) {
        // Views of any other type are ignored. The course is copied only when the other view has a
        // target, so an untargeted source leaves this view's old course in place.
        if (other is DirectionView) {
            registerSensorListener = other.registerSensorListener
            updateActiveTarget(other.hasActiveTarget)
            if (other.hasActiveTarget) {
                courseToDestination = other.courseToDestination
            }
            bearing = other.bearing
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(centerX, centerY)
        // Rotation is about the translated origin, so the arrow turns around the view center;
        // bearing -30 with course 90 turns it 60 degrees.
        canvas.rotate(bearing + courseToDestination, 0f, 0f)

        val doDrawPath = hasActiveTarget
        // Without a target only the outline is stroked, leaving the arrow hollow.
        if (doDrawPath) canvas.drawPath(cArrowPath, fillPaint)
        canvas.drawPath(cArrowPath, strokePaint)

        canvas.restore()


        if (!hasActiveTarget) {
            // The y value is a text baseline placed at 60% of the height; for a 200x100 view the
            // "?" is anchored at (100, 60).
            canvas.drawText("?", centerX, viewHeight * 0.60f, textPaint)
            // No target -> draw only the "?"
            return

        }

        if (showDistance && distanceLabel != null) {
            distanceLabelRenderer.draw(canvas, distanceLabel!!, viewWidth, viewHeight)
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)

        viewWidth = newWidth
        viewHeight = newHeight
        centerX = newWidth / 2f
        centerY = newHeight / 2f

        // Sizes follow the smaller side: a 200x100 view gives minSize 100, a 50 px "?" and an
        // arrow path built from 80.
        minSize = min(newWidth, newHeight).toFloat()

        textPaint.textSize = minSize * 0.5f

        val p = minSize * 0.8f
        cArrowPath = DashPathEffectFactory.createArrowPath(p)
    }

    override fun setCourseToDestination(course: Float) {
        courseToDestination = course
    }

    override fun setDistanceLabel(dValue: Measure) {
        distanceLabel = dValue
    }

    override fun setOrientation(orientation: Orientation) {
        bearing = -orientation.azimuth
        // The indicator drawable is replaced only when the source changes, not on every
        // orientation update.
        if (orientation.getSource() != sourceType) {
            when (orientation.getSource()) {
                Orientation.Source.MAG_SENSOR -> sourceIndicatorView?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.compass_mag_sensor))
                Orientation.Source.GPS_DELTA -> sourceIndicatorView?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.compass_gps_delta))
            }
            sourceType = orientation.getSource()
        }

    }
}
