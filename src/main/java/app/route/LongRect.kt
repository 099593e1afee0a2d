package app.route

/**
 * Similar to the [Rect] class but using [Long] instead of [Int] as value type.
 *
 * @param left The x coordinate of the left side of the rectangle
 * @param top The y coordinate of the top side of the rectangle
 * @param right The x coordinate of the right side of the rectangle
 * @param bottom The y coordinate of the bottom side of the rectangle
 */
class LongRect(var left: Long, var top: Long, var right: Long, var bottom: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so a subclass instance never equals a LongRect.
        if (other == null || javaClass != other.javaClass) return false
        other as LongRect
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom
    }

    override fun hashCode(): Int {
        // Accumulates in Long and truncates to Int at the end; overflow wraps silently.
        var result = left
        result = 31 * result + top
        result = 31 * result + right
        result = 31 * result + bottom
        return result.toInt()
    }

    override fun toString(): String {
        return "left: $left, top: $top - right: $right, bottom: $bottom"
    }

    companion object {
        /**
         * Create a square with the center at [x] / [y] and a size of [size] * 2
         */
        fun createSquare(x: Long, y: Long, size: Int): LongRect {
            // size is half the side length: centre (0, 0) and size 5 give -5..5.
            return createRect(x, y, size * 2, size * 2)
        }

        /**
         * Create a rect with the center at [x] / [y] and a size with [width] and [height]
         */
        fun createRect(x: Long, y: Long, width: Int, height: Int): LongRect {
            // Integer division drops the remainder, so an odd width 7 gives half 3 and a rect 6
            // wide.
            val wHalf = width / 2
            val hHalf = height / 2
            return LongRect(x - wHalf, y - hHalf, x + wHalf, y + hHalf)
        }
    }
}
