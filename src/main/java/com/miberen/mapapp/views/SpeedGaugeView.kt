/*
 * Draws a speed gauge as a 270 degree arc with a faint full track, an opaque arc for the share of
 * maxSpeed reached, and the value with unitLabel in the centre. Changing speed, maxSpeed or
 * unitLabel does not redraw the view, so callers must invalidate it afterwards.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import com.miberen.mapapp.R

/**
 * A speed gauge data field: an arc filled up to [speed] (of [maxSpeed]) with the value and [unitLabel].
 */
class SpeedGaugeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var speed = 0.0
    var maxSpeed = 60.0
    var unitLabel: String = ""

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 32f }
    private val rect = RectF()

    init {
        // FrameLayout skips onDraw by default, so without this the gauge would never be painted.
        setWillNotDraw(false)
        addView(ImageButton(context).apply { id = R.id.bt_field_action; visibility = GONE })
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fits a centred square with an 8 px margin per side, which leaves room for half the 8 px
        // stroke. For example, a 200x120 view gives s = 104 and a rect from (48, 8) to (152, 112).
        val s = minOf(width, height) - 16f
        rect.set((width - s) / 2, (height - s) / 2, (width + s) / 2, (height + s) / 2)
        arcPaint.alpha = 60
        // Starts at 135 degrees and sweeps clockwise to 45 degrees, leaving the gap at the bottom.
        canvas.drawArc(rect, 135f, 270f, false, arcPaint)
        arcPaint.alpha = 255
        // The ratio is clamped, so 30 of 60 sweeps 135 degrees and 90 of 60 stops at 270.
        canvas.drawArc(rect, 135f, (270 * (speed / maxSpeed).coerceIn(0.0, 1.0)).toFloat(), false, arcPaint)
        canvas.drawText("%.1f %s".format(speed, unitLabel), width / 2f, height / 2f, textPaint)
    }
}
