package app.route

/**
 * Simple point class that can be used as an [Float] alternative to the [Point] class.
 *
 * @param x The x position
 * @param y The y position
 */
data class FloatPoint(var x: Float = 0f, var y: Float = 0f) {

    /**
     * Copy constructor
     *
     * @param other another point to copy the value from.
     */
    constructor(other: FloatPoint) : this(other.x, other.y)

    /**
     * Set the point's x and y value.
     *
     * @return This instance.
     */
    fun setXY(x: Float, y: Float): FloatPoint {
        this.x = x
        this.y = y
        return this
    }

    /**
     * Set the point's x and y value from another.
     *
     * @return This instance.
     */
    fun setFrom(pointF: FloatPoint): FloatPoint {
        return this.setXY(pointF.x, pointF.y)
    }
}
