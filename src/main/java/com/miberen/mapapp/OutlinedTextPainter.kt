/*
 * Draws text with a contrasting outline by stroking it with one Paint and then filling it with
 * another at the same spot. The outline Paint starts as a copy of the text Paint, so the setters
 * keep both in step. A new text color picks a complementary outline color.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import app.util.ColorUtils2
import app.util.TextUtils2
import kotlin.math.max

class OutlinedTextPainter(ctx: Context) {

    private val textPaint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(AppResources2.DimenRes.outlined_text_size)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        style = Paint.Style.FILL
        strokeWidth = 0f
        color = Color.BLACK
    }

    private val outlineWidth = ctx.resources.getDimension(AppResources2.DimenRes.outlined_text_stroke_width)
    /**
     * This is copied once here, so later changes to textPaint reach it only when a setter also
     * applies them.
     */
    private val outlinePaint = Paint(textPaint).apply {
        style = Paint.Style.STROKE
        strokeWidth = outlineWidth
        color = Color.WHITE
    }

    // -1 draws the text unchanged
    private var scriptId: Int = -1

    private fun transliterate(s: String): String = if (scriptId == -1) s else TextUtils2.ellipsize(s, scriptId, true)

    /**
     * The outline is drawn before the fill so the fill covers the inner half of the stroke. With
     * center alignment, left acts as the horizontal center and bottom as the baseline.
     */
    fun drawOutlinedText(canvas: Canvas, text: String, left: Float, bottom: Float) {
        val txt = transliterate(text)
        canvas.drawText(txt, left, bottom, outlinePaint)
        canvas.drawText(txt, left, bottom, textPaint)
    }

    fun measureBounds(text: String, bounds: Rect): Rect {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds
    }

    fun getTextSize(): Float {
        return textPaint.textSize
    }

    /**
     * The stroke width never drops below the dimension width; for example, a size of 40 gives a
     * stroke of at least 4.
     */
    fun setTextSize(value: Float) {
        textPaint.textSize = value
        outlinePaint.textSize = value
        setOutlineStrokeWidth(max(outlineWidth, value / 10f))
    }

    fun setTextColor(value: Int) {
        textPaint.color = value
        setOutlineColor(ColorUtils2.complementaryColor(value))
    }

    fun setOutlineColor(value: Int) {
        outlinePaint.color = value
    }

    fun setOutlineStrokeWidth(value: Float) {
        outlinePaint.strokeWidth = value
    }

    fun setScriptId(value: Int) {
        scriptId = value
    }
}
