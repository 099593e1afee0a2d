/*
 * Draws a single line of text inside an ArrowCallout, measuring the text to size the callout's
 * bounds and arrow whenever the text changes.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import androidx.annotation.ColorInt
import com.miberen.mapapp.R.dimen as DimenRes
import org.apache.commons.lang3.StringUtils

/**
 * Draws a text on a callout background.
 *
 */
class TextLabel(
    ctx: Context,
    text: String? = null,
    textSize: Float = ctx.resources.getDimension(DimenRes.textSize),
    @ColorInt color: Int = Color.BLACK,
    @ColorInt backgroundColor: Int = Color.WHITE,
    hAlign: HorizontalAlign = HorizontalAlign.CENTER,
    vAlign: VerticalAlign = VerticalAlign.CENTER,
    cornerRadius: Float = ctx.resources.getDimension(DimenRes.cornerRadius)
) : ArrowCallout(ctx, backgroundColor, hAlign, vAlign, cornerRadius) {

    private var text: String? = null
    
    val paint = TextPaint().apply {
        this.color = color
        isAntiAlias = true
        this.textSize = textSize
        textAlign = Paint.Align.LEFT
    }

    val textBounds = Rect()

    override fun getText() = text
    override fun drawContent(c: Canvas) {
        text?.apply {
            c.drawText(this, 0f, 0f, paint)
        }
    }

    override fun isVisible(): Boolean {
        return !(text == null || StringUtils.isBlank(text!!))
    }

    /**
     * Here `text` is the constructor argument, which shadows the property; paint is already built
     * above, so the text can be measured.
     */
    init {
        text?.apply {
            setText3(this)
        }
    }

    fun setText3(newText: String?) {
        val oldText = text
        // Equal text is skipped; null clears the text, which makes isVisible false, without
        // remeasuring.
        if (oldText != null && StringUtils.equals(oldText, newText)) return

        newText?.apply {
            setText(this)
        }
        text = newText
    }

    fun setTextSize2(textSize: Float) {
        // The bounds are recomputed only by the next setText call.
        paint.textSize = textSize
    }

    override fun setText(t: String) {
        paint.getTextBounds(t, 0, t.length, textBounds)

        val bounds = bounds
        bounds.set(textBounds)
        // The measured box is widened by textSize on each side: 100×20 with textSize 10 becomes
        // 120×40, which gives an arrow height of 60 and a half-width of 20.
        bounds.inset(-textSize, -textSize)
        setArrowHeightValue(bounds.width() / 2f)
        setArrowHalfWidthValue(bounds.height() / 2f)
    }
}
