/*
 * A mutable 2D vector of doubles. set, subtract, scale and normalize change this instance in place
 * and return it, so calls can be chained. A caller that needs the old value must keep its own
 * copy.
 */
package app.route

class Vector2 {

    private var x: Double = 0.0
    private var y: Double = 0.0

    fun getAngleDegrees(): Float {
        // atan2 yields -180 to 180 degrees and negatives are shifted up by 360; for example, (0,
        // -1) gives -90, returned as 270.
        val angle = Math.toDegrees(Math.atan2(y, x)).toFloat()
        return if (angle < 0) angle + 360 else angle
    }

    fun getX(): Double = this.x

    fun getY(): Double = this.y

    fun getLength(): Double = kotlin.math.sqrt(x * x + y * y)

    fun normalize(): Vector2 {
        val l = getLength()
        // A zero-length vector is returned unchanged rather than divided by zero.
        if (l == 0.0) {
            return this
        }
        this.x /= l
        this.y /= l;
        return this
    }

    fun set(x: Float, y: Float): Vector2 {
        this.x = x.toDouble()
        this.y = y.toDouble()
        return this
    }

    fun subtract(other: Vector2): Vector2 {
        this.x -= other.x
        this.y -= other.y
        return this
    }

    fun scale(d: Double): Vector2 {
        this.x *= d
        this.y *= d
        return this
    }

}
