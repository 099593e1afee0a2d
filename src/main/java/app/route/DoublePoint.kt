package app.route

/**
 * Simple point class that can be used as an [Double] alternative to the [FloatPoint] class.
 *
 * @param x The x position
 * @param y The y position
 */
data class DoublePoint(var x: Double = 0.0, var y: Double = 0.0) {

    /**
     * Set the point's x and y value.
     *
     * @return This instance.
     */
    fun setXY(x: Double, y: Double): DoublePoint {
        this.x = x
        this.y = y
        return this
    }
}
