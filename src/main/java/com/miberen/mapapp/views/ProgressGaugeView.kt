/*
 * Draws a grey full circle with a green arc over it, starting from the top, both as strokes inside
 * the view's bounds.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills clockwise with [currentProgress] (0..100 percent).
 */
class ProgressGaugeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var currentProgress: Double = 0.0
    var colorDone: Int = Color.rgb(0x55, 0x8b, 0x2f)
    var colorRemain: Int = Color.LTGRAY

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
    }
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth
        // The oval is inset by the stroke width so that the stroke, centred on the oval's edge,
        // stays inside the view.
        rect.set(inset, inset, width - inset, height - inset)
        paint.color = colorRemain
        canvas.drawArc(rect, 0f, 360f, false, paint)
        paint.color = colorDone
        // The arc starts at -90°, the top, and uses 3.6 degrees per percent, so 25 gives a 90°
        // arc. Values outside 0..100 are clamped.
        canvas.drawArc(rect, -90f, (currentProgress.coerceIn(0.0, 100.0) * 3.6).toFloat(), false, paint)
    }
}
