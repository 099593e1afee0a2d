/*
 * Groups layout elements into a tree. Adding a child sets its parent link and lays out every child
 * again, recursing into nested containers. Each child is told its predecessor and whether it is
 * first or last. Drawing shifts the canvas to the container's top-left corner, so children draw in
 * container-local coordinates. A container whose height wraps its content sizes itself from its
 * children's current heights.
 */
package layout

import android.graphics.Canvas
import android.graphics.Paint

open class Container() : LayoutElement() {
    private val outlined = false
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = 3f
        style = Paint.Style.STROKE
    }

    /**
     * Kept in insertion order, which is the order used for both layout and drawing.
     */
    private val children = ArrayList<LayoutElement>()
    var orientation = Orientation.Vertical
    var weightSum: Double = 1.0

    init {
        widthSpec = MeasureSpec.MATCH_PARENT
        heightSpec = MeasureSpec.MATCH_PARENT
    }

    /**
     * Lays out only the children of the given container, never the container itself. The flags
     * come from index 0 and size - 1, so a lone child is both first and last.
     */
    private fun layoutChildren(container: Container) {
        val length = container.children.size
        for ((index, child) in container.children.withIndex()) {
            val previous = if (index > 0) container.children[index - 1] else null
            child.layout(GroupLayoutInfo(container, previous, index == 0, index == length - 1))

            if (child is Container) {
                layoutChildren(child)
            }
        }
    }

    fun addChild(child: LayoutElement): LayoutElement {
        children.add(child)
        child.parent = this
        // Every add repeats the layout of the whole subtree below this container.
        layoutChildren(this)
        return this
    }

    override fun draw(canvas: Canvas) {
        canvas.save()

        // Offset elements to their left and top edges
        canvas.translate(left.toFloat(), top.toFloat())


        for (child in children) {
            // Preserve canvas translation matrix
            canvas.save()

            // Draw the child
            child.draw(canvas)

            // Restore canvas translation matrix
            canvas.restore()
        }

        // The rectangle is drawn after the children and in local coordinates, so it frames the
        // container's own width and height.
        if (outlined) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), strokePaint)
        }

        // Restore canvas translation
        canvas.restore()
    }

    override fun layoutVertical(layoutInfo: GroupLayoutInfo, offset: Int) {
        // An element without a parent keeps its current top and bottom.
        val parentElement = parent ?: return

        if (heightSpec != MeasureSpec.WRAP_CONTENT) {
            super.layoutVertical(layoutInfo, offset)
            return
        }

        // A horizontal container that wraps its content takes the height of its tallest child
        if (orientation == Orientation.Horizontal) {
            var maxHeight = 0
            for (child in children) {
                maxHeight = maxHeight.coerceAtLeast(child.height)
            }

            // With parent padding 3, topMargin 0 and offset 20, children 10 and 15 high give top
            // 23 and bottom 38.
            top = parentElement.padding + topMargin + offset
            bottom = top + maxHeight

            return
        }

        // A vertical container that wraps its content takes the combined height of its children
        var totalHeight = 0
        for (child in children) {
            totalHeight += child.height
        }

        // With the same numbers, stacked children 10 and 15 high give top 23 and bottom 48.
        top = parentElement.padding + topMargin + offset
        bottom = top + totalHeight
    }


    override fun toString(): String {
        val builder = StringBuilder()

        // Indents one space per depth level, then appends each child's own text on a new line.
        for (i in 0 until countDepth()) {
            builder.append(" ")
        }

        builder.append("${javaClass.name} (left: $left, right: $right, top: $top, bottom: $bottom, width: $width, height: $height)")

        for (child in children) {
            builder.append("\n")
            builder.append(child.toString())
        }
        return builder.toString()
    }

    enum class Orientation {
        Vertical,
        Horizontal
    }
}
