/*
 * Wraps an Android View as a layout element. layout scales the view down to fit its parent when it
 * is larger, stores the scaled size, and then sets the edges, with WRAP_CONTENT sized from that
 * measured size. draw shifts the canvas by the gravity-chosen offset, applies the scale about the
 * origin, draws the view and restores the canvas. The view's own width and height are read
 * directly, so they must already be set before layout.
 */
package layout

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

class ViewLayoutElement constructor(private val view: View) : LayoutElement() {

    enum class ScaleMode {
        None,
        ScaleXY
    }

    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    private var scaleMode: ScaleMode? = ScaleMode.ScaleXY
        private set

    /**
     * 1 means no scaling; layout lowers it when the view overflows its parent.
     */
    private var scale = 1.0f

    init {
        verticalGravity = LayoutElement.VerticalGravity.Top
    }

    override fun draw(canvas: Canvas) {
        val container = parent ?: return

        canvas.save()
        val dx: Float
        // Left and Top use the laid-out edges, while Right, Bottom and Center place from the
        // parent's size instead. Example: parent width 600, padding 10, rightMargin 3 and width
        // 200 give a Right dx of 387.
        when (horizontalGravity) {
            LayoutElement.HorizontalGravity.Left -> dx = left.toFloat()
            LayoutElement.HorizontalGravity.Right -> dx = (container.width - container.padding - rightMargin - width).toFloat()
            LayoutElement.HorizontalGravity.Center -> dx = container.width / 2.0f - width / 2.0f +
                    padding
        }
        val dy: Float
        when (verticalGravity) {
            LayoutElement.VerticalGravity.Top -> dy = top.toFloat()
            LayoutElement.VerticalGravity.Bottom -> dy = (container.height - container.padding - bottomMargin - height).toFloat()
            LayoutElement.VerticalGravity.Center -> dy = container.height / 2.0f - height / 2.0f
        }

        canvas.translate(dx, dy)
        if (scale != 1.0f) {
            canvas.scale(scale, scale, 0.0f, 0.0f)
        }
        view.draw(canvas)
        canvas.restore()
    }

    override fun layout(layoutInfo: GroupLayoutInfo?) {
        val container = parent ?: return

        // Example: parent 600x800 with padding 10, view 1180x400 and margins 3. The scale is
        // min(580/1174, 800/400), about 0.494, which gives a measured width of 583.
        if ((view.width > container.width || view.height > container.height)) {
            scale = Math.min(
                (container.width - container.padding * 2) / (view.width - leftMargin - rightMargin).toFloat(),
                container.height / view.height.toFloat()
            )
            measuredWidth = (view.width * scale).roundToInt()
            measuredHeight = (view.height * scale).roundToInt()
        } else {
            measuredWidth = view.width
            measuredHeight = view.height
        }
        // The measured size must be set before the base layout, because the WRAP_CONTENT overrides
        // read it.
        super.layout(layoutInfo)
    }

    override fun layoutHorizontal(layoutInfo: GroupLayoutInfo, offset: Int) {
        val container = parent ?: return

        // WRAP_CONTENT ignores the offset, so each such element starts at the parent's padding
        // plus leftMargin. right also adds rightMargin and padding.
        if (widthSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            left = (container.padding + leftMargin)
            right = (left + measuredWidth + rightMargin + padding)
        } else {
            super.layoutHorizontal(layoutInfo, offset)
        }
    }

    override fun layoutVertical(layoutInfo: GroupLayoutInfo, offset: Int) {
        val container = parent ?: return
        if (heightSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Example: a first element with offset 0, padding 10, margins 3 and measuredHeight 100
            // gives top 13 and bottom 13 + 106 + 10 = 129.
            top = offset + (if (layoutInfo.isFirst) (container.padding + topMargin) else topMargin)
            var d: Int = measuredHeight + (topMargin + bottomMargin)
            if (layoutInfo.isFirst || layoutInfo.isLast) d += container.padding
            bottom = top + d
        } else {
            super.layoutVertical(layoutInfo, offset)
        }
    }
}
