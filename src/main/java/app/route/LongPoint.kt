package app.route

/**
 * Simple point class that can be used as an [Long] alternative to the [Point] class.
 *
 * @param x The x position
 * @param y The y position
 */
data class LongPoint(var x: Long = 0, var y: Long = 0)
