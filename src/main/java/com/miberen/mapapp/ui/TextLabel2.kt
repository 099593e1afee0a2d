/*
 * Draws a text label inside an ArrowCallout by laying the text out into a StaticLayout with one
 * shared TextPaint. The callout bounds and arrow sizes are derived from that layout. setText
 * rebuilds the layout, and setText4 and setTextSize3 call it and keep the stored text in step.
 * drawContent paints the layout, and isVisible requires both a layout and non-blank text.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.miberen.mapapp.R.dimen as DimenRes

/**
 * Implements a text label for an overlay.
 *
 * @param ctx the context - needed to fetch resources.
 * @param text the text to display.
 * @param textAlignment the text alignment.
 * @param hAlign the horizontal alignment.
 * @param vAlign the vertical alignment.
 */
class TextLabel2(ctx: Context, text: String?, textSize: Float, textColor: Int, backgroundStyle: Int, textAlignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER, hAlign: HorizontalAlign = HorizontalAlign.CENTER, vAlign: VerticalAlign = VerticalAlign.TOP, cornerRadius1: Float = ctx.resources.getDimension(DimenRes.labelSpacing), maxWidth: Int = 0) : ArrowCallout(ctx, backgroundStyle, hAlign, vAlign, cornerRadius1) {

    private var text: String? = null
    private val alignment: Layout.Alignment = textAlignment
    private val paint = TextPaint().apply {
        color = textColor
        this.textSize = textSize
        isAntiAlias = true
    }

    private var layout: StaticLayout? = null
    private val textBounds = Rect()

    private val lineSpacing: Float = ctx.resources.getDimension(DimenRes.labelSpacing)
    private var maxWidth: Int
    var padding: Float

    private fun measureMaxLineWidth(text: String): Int {
        // Splitting on newlines and dropping trailing empty parts lets the widest single line, not
        // the whole string, decide the width.
        val lines = Regex("\n").split(text, 0).dropLastWhile { it.isEmpty() }
        return lines.fold(0) { width, line ->
            paint.getTextBounds(line, 0, line.length, textBounds)
            maxOf(width, textBounds.width())
        }
    }

    init {
        padding = ctx.resources.getDimension(DimenRes.labelPadding)
        // A 0 means no explicit limit: the cap becomes 71% of the shorter screen side minus two
        // corner radii, e.g. 1080x1920 with radius 8 gives 766 - 16 = 750 px.
        this.maxWidth = if (maxWidth == 0) {
            val dm = Resources.getSystem().displayMetrics
            (minOf(dm.widthPixels, dm.heightPixels) * 0.71).toInt() - cornerRadius1.toInt() * 2
        } else maxWidth
        // A null text builds no layout, so isVisible stays false until text is set.
        text?.let {
            setText(it)
        }
        this.text = text
    }

    fun setText4(text: String?) {
        text?.let {
            setText(it)
        }
        this.text = text
    }

    /**
     * Sets the text size and lays out the current text again.
     */
    fun setTextSize3(textSize: Float) {
        paint.textSize = textSize
        getText()?.let {
            setText(it)
        }
    }

    override fun getText() = text

    override fun drawContent(c: Canvas) {
        layout?.draw(c)
    }

    override fun isVisible(): Boolean {
        return layout != null && !getText().isNullOrBlank()
    }

    override fun setText(t: String) {
        // The width is the widest line plus padding, capped at maxWidth; e.g. widest 200 px,
        // padding 16 and cap 750 give 216, and longer lines wrap at the cap.
        val textWidth = minOf(maxWidth, measureMaxLineWidth(t) + padding.toInt())
        val layout = StaticLayout.Builder.obtain(t, 0, t.length, paint, textWidth)
            .setAlignment(alignment)
            .setLineSpacing(lineSpacing, 1f)
            .setIncludePad(false)
            .build()

        bounds.apply {
            set(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
            // Negative inset values grow the box outward around the laid-out text.
            inset(-textSize, -textSize)

            // configure arrow dimensions
            setArrowHeightValue(width() / 2f)
            // These run after the inset, so the arrow height is half the enlarged width and its
            // half-width is half the enlarged height.
            setArrowHalfWidthValue(height() / 2f)
        }
        this.layout = layout
    }
}
