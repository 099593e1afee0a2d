/*
 * Draws a single line of text with its own Paint, sized from the text's measured pixel bounds.
 * layout must run before draw: it measures the text into bounds using the current size and
 * typeface. The horizontal and vertical passes then use those bounds to set the edges when
 * wrapping. draw chooses the Paint alignment and x anchor from horizontal gravity, then places the
 * baseline from the bounds.
 */
package layout

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

class TextBlock(
    private val text: String
) : LayoutElement() {
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
    }
    /**
     * Holds the glyph box relative to the baseline, so top is usually negative; it is only filled
     * in by layout.
     */
    private val bounds: Rect = Rect()

    init {
        heightSpec = MeasureSpec.WRAP_CONTENT
        verticalGravity = VerticalGravity.Center
        widthSpec = MeasureSpec.WRAP_CONTENT
        heightSpec = MeasureSpec.WRAP_CONTENT
    }

    fun setTextSize(value: Float) {
        paint.textSize = value
    }

    fun setTypeface(value: Typeface) {
        paint.typeface = value
    }

    override fun draw(canvas: Canvas) {
        canvas.save()

        var offsetX = 0f
        var offsetY = 0f

        // Where are we going to draw this text?
        when (horizontalGravity) {
            HorizontalGravity.Left -> {
                paint.textAlign = Paint.Align.LEFT
                offsetX = left.toFloat() + padding
            }
            HorizontalGravity.Center -> {
                paint.textAlign = Paint.Align.CENTER
                // With Align.CENTER the x coordinate is the text's middle, so the text centers on
                // the element.
                offsetX = left.toFloat() + width.toFloat() / 2f
            }
            HorizontalGravity.Right -> {
                paint.textAlign = Paint.Align.RIGHT
                offsetX = right.toFloat() - padding
            }
        }

        if (verticalGravity == VerticalGravity.Center) {
            // For top 100 and height 40 with bounds top -20 and bottom 5, exactCenterY is -7.5, so
            // the baseline lands at 127.5. The glyph box then spans 107.5 to 132.5, centered at
            // 120.
            offsetY = top.toFloat() + height.toFloat() / 2f - bounds.exactCenterY()
        } else {
            // Puts the top of the glyphs padding below the element's top; for example, top 100,
            // padding 3 and bounds top -20 give a baseline at 123.
            offsetY = top.toFloat() + padding - bounds.top.toFloat()
        }

        canvas.drawText(text, offsetX, offsetY, paint)

        canvas.restore()
    }

    /**
     * The measuring must come first because the layout passes below read bounds. Text size or
     * typeface changes only take effect after the next layout.
     */
    override fun layout(layoutInfo: GroupLayoutInfo?) {
        // Store the bounds this text will have when drawn
        paint.getTextBounds(text, 0, text.length, bounds)

        super.layout(layoutInfo)
    }

    override fun layoutHorizontal(layoutInfo: GroupLayoutInfo, offset: Int) {
        val parentElement = parent ?: return

        if (widthSpec == MeasureSpec.WRAP_CONTENT) {
            // The offset is not used here. With parent padding 3, leftMargin 2, text width 50,
            // rightMargin 2 and padding 0, this gives left 5 and right 59.
            left = parentElement.padding + leftMargin
            right = left + bounds.width() + rightMargin + padding
        } else {
            super.layoutHorizontal(layoutInfo, offset)
        }
    }

    override fun layoutVertical(layoutInfo: GroupLayoutInfo, offset: Int) {
        val parentElement = parent ?: return

        // Wrap the content of our group
        if (heightSpec == MeasureSpec.WRAP_CONTENT) {
            top = if (layoutInfo.isFirst) {
                // The first child gets to carry the top margin and padding of the group it's in
                offset + parentElement.padding + topMargin
            } else {
                offset + topMargin
            }

            // With bounds height 20, zero margins, parent padding 3 and offset 0, a first child
            // gets top 3 and bottom 26.
            var textHeight = bounds.height() + topMargin + bottomMargin

            // A lone child is both first and last, but the parent padding is still added only
            // once.
            if (layoutInfo.isFirst || layoutInfo.isLast) {
                // Apply the top or bottom padding of this parent container
                textHeight += parentElement.padding
            }

            bottom = top + textHeight
        } else {
            // Layout the child according to the normal rules
            super.layoutVertical(layoutInfo, offset)
        }
    }
}
