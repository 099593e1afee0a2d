/*
 * Draws a horizontal rule through the view's vertical center and, when the label is not blank,
 * splits the rule to leave a gap where the label text is drawn. Setting the label or the text
 * paint re-measures the text and caches its width and half height for drawing. The vertical
 * position comes from onSizeChanged, so it stays 0 until the first layout pass.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResources2.ColorRes
import com.miberen.mapapp.AppResources2.DimenRes
import com.miberen.mapapp.AppResources2.StyleableRes
import org.apache.commons.lang3.StringUtils

/**
 * A divider with an integrated label.
 */
class LabeledDivider(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    private val linePaint: Paint = Paint()

    /**
     * Both values come from the label's tight glyph bounds, and both stay 0 while the label is
     * empty.
     */
    private var halfTextHeight: Float = 0f
    private var textWidth: Float = 0f
    private var textPaint: TextPaint

    private val startMargin: Float
    private val endMargin: Float

    /**
     * The labels text value.
     */
    var label: String = ""
        /** @suppress */
        set(value) {
            field = value
            // Re-measures right away so that the next draw sizes the gap for the new text.
            updateTextMetrics()
        }

    /**
     * Get or override the text paint.
     */
    var paintText: TextPaint
        get() = textPaint
        set(value) {
            textPaint = value
            updateTextMetrics()
        }

    private var width: Float = 0f
    private var height: Float = 0f
    private var centerY: Float = 0f

    init {
        linePaint.apply {
            strokeWidth = if (isInEditMode) 3f else resources.getDimension(DimenRes.default_line_stroke_size)
            color = ContextCompat.getColor(ctx, ColorRes.boxDivider)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // Ties the miter limit to the stroke width, so it follows the edit-mode and resource
            // values alike.
            strokeMiter = strokeWidth
            pathEffect = CornerPathEffect(resources.getDimension(DimenRes.corner_path_effect_radius))
        }
        // This must be assigned before the label is set below, because the label setter measures
        // text with textPaint.
        textPaint = TextPaint().apply {
            textSize = if (isInEditMode) 16f else resources.getDimension(DimenRes.default_font_size)
            color = ContextCompat.getColor(ctx, ColorRes.text)
            isAntiAlias = true
        }
        startMargin = resources.getDimension(DimenRes.default_margin)
        endMargin = resources.getDimension(DimenRes.default_margin)

        if (isInEditMode) {
            label = "Label"
        }

        attr?.let {
            val a = context.obtainStyledAttributes(attr, StyleableRes.LabeledDivider)
            a.getString(StyleableRes.LabeledDivider_lbldvd_label)?.let {
                // Blank attribute values are skipped, so the label stays empty, or stays "Label"
                // in edit mode.
                if (!StringUtils.isBlank(it)) {
                    this.label = it
                }
            }
            a.recycle()
        }
    }

    override fun onDrawForeground(c: Canvas) {
        super.onDrawForeground(c)

        // The rule is inset by half of each horizontal padding, not by the full padding.
        val startX = paddingLeft / 2f
        val endX = super.getWidth() - (paddingRight / 2f)

        if (!StringUtils.isBlank(label)) {
            // Example: with startX 0, both margins 8 and textWidth 40, the left segment runs from
            // 0 to 8, the text starts at 16 and the right segment starts at 8 + 16 + 40 = 64,
            // leaving an 8-pixel gap on each side.
            val labelStartX = startX + startMargin + endMargin

            val afterPathXPos = startMargin + (labelStartX + textWidth)

            c.drawLine(startX, centerY, startX + endMargin, centerY, linePaint)
            c.drawLine(afterPathXPos, centerY, endX, centerY, linePaint)
            // Moving the baseline down by half the glyph height roughly centers the text on the
            // rule.
            c.drawText(label, labelStartX, centerY + halfTextHeight, textPaint)
        } else {
            c.drawLine(startX, centerY, endX, centerY, linePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.width = w.toFloat()
        this.height = h.toFloat()

        centerY = this.height / 2
    }

    private fun updateTextMetrics() {
        Rect().apply {
            // getTextBounds returns ink bounds, so the cached width ignores side bearings.
            textPaint.getTextBounds(label, 0, label.length, this)
            halfTextHeight = this.height() / 2f
            textWidth = this.width().toFloat()
        }
    }
}
