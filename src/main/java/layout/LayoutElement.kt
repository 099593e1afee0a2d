/*
 * Serves as the base for elements placed inside a Container and drawn onto a Canvas. Each element
 * holds absolute edges, size specs, margins, padding, gravity and a weight. layout takes a
 * GroupLayoutInfo and sets the edges from the parent's size and padding plus the offset the info
 * carries. Subclasses implement draw and may override the per-axis steps. Edges are computed only
 * when a parent is set and only for MATCH_PARENT or a spec of 0; any other spec leaves the edges
 * as they were. toString indents each element by the depth of its parent chain.
 */
package layout

import android.graphics.Canvas
import android.view.ViewGroup
import kotlin.math.roundToInt

abstract class LayoutElement {
    enum class HorizontalGravity {
        Left,
        Center,
        Right
    }

    enum class VerticalGravity {
        Top,
        Center,
        Bottom
    }

    var parent: Container? = null

    /**
     * Absolute edges, filled by layout; width and height are derived from them.
     */
    var left: Int = 0
    var top: Int = 0
    var right: Int = 0
    var bottom: Int = 0

    /**
     * Holds ViewGroup.LayoutParams values: MATCH_PARENT, WRAP_CONTENT, or 0 to size the axis by
     * weight.
     */
    var widthSpec: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        set(value) {
            field = value
        }
    var heightSpec: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        set(value) {
            field = value
        }

    /**
     * This element's share of the parent's weightSum when an axis spec is 0.
     */
    private var weight = 1.0

    var topMargin: Int = 3
        set(value) {
            field = value
        }
    var bottomMargin: Int = 3
        set(value) {
            field = value
        }
    var leftMargin: Int = 3
        set(value) {
            field = value
        }
    var rightMargin: Int = 3
        set(value) {
            field = value
        }
    var padding: Int = 3
        set(value) {
            field = value
        }

    var horizontalGravity: HorizontalGravity = HorizontalGravity.Left
        set(value) {
            field = value
        }
    var verticalGravity: VerticalGravity = VerticalGravity.Top
        set(value) {
            field = value
        }

    abstract fun draw(canvas: Canvas)

    /**
     * A null layoutInfo leaves all edges unchanged.
     */
    open fun layout(layoutInfo: GroupLayoutInfo? = null) {
        layoutInfo?.let {
            layoutHorizontal(it, it.horizontalSpace)
            layoutVertical(it, it.verticalSpace)
        }
    }

    protected open fun layoutHorizontal(layoutInfo: GroupLayoutInfo, offset: Int) {
        val container = parent ?: return

        Unit.let {
            when (widthSpec) {
                // Example: parent width 600, padding 10, margins 3 each and offset 0 give left 13
                // and right 13 + (600 - 20 - 6) = 587.
                ViewGroup.LayoutParams.MATCH_PARENT -> {
                    left = container.padding + leftMargin + offset
                    right = left + (container.width - offset - container.padding * 2 - (leftMargin + rightMargin))
                }
                // Example: parent width 600, weight 1 and weightSum 3 give 200. A first element
                // with padding 10 and margins 3 gets left 13 + offset and width 200 - 6 - 10 =
                // 184. Parent padding is removed only from the first and last children.
                0 -> {
                    val weightedWidth: Double = container.width * weight / container.weightSum
                    left = (if (layoutInfo.isFirst) (container.padding + leftMargin) else leftMargin) + offset
                    var d: Int = weightedWidth.roundToInt() - (leftMargin + rightMargin)
                    if (layoutInfo.isFirst || layoutInfo.isLast) d -= container.padding
                    right = left + d
                }
            }
        }
    }

    /**
     * Mirrors layoutHorizontal on the vertical axis, except that the weighted height stays a
     * Double until bottom is rounded.
     */
    protected open fun layoutVertical(layoutInfo: GroupLayoutInfo, offset: Int) {
        val container = parent ?: return

        Unit.let {
            when (heightSpec) {
                ViewGroup.LayoutParams.MATCH_PARENT -> {
                    top = container.padding + topMargin + offset
                    bottom = top + (container.height - offset - container.padding * 2 - (topMargin + bottomMargin))
                }
                0 -> {
                    val weightedHeight: Double = container.height * weight / container.weightSum
                    top = (if (layoutInfo.isFirst) container.padding + topMargin else topMargin) + offset
                    var d: Double = weightedHeight - (topMargin + bottomMargin)
                    if (layoutInfo.isFirst || layoutInfo.isLast) {
                        d -= container.padding
                    }
                    bottom = (top + d).roundToInt()
                }
            }
        }
    }

    /**
     * Becomes negative if right is less than left; nothing here clamps it.
     */
    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top

    fun setWeight(weight: Double) {
        this.weight = weight
    }

    /**
     * Counts ancestors by following parent links, so a top-level element gives 0.
     */
    protected fun countDepth(): Int {
        var i = 0
        var d: LayoutElement? = parent

        while (d != null) {
            ++i
            d = d.parent
        }

        return i
    }

    override fun toString(): String {
        val strBuilder = StringBuilder()
        // One space per ancestor makes nesting visible in the dump.
        for (i in 0 until countDepth()) {
            strBuilder.append(" ")
        }

        strBuilder.append(this::class.java.name)
            .append(" (left: $left, right: $right, top: $top, bottom: $bottom, width: $width, height: $height)")

        return strBuilder.toString()
    }

    companion object
}
