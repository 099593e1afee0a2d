package com.miberen.mapapp.ui

import android.graphics.DashPathEffect
import android.graphics.Path
import android.graphics.PathEffect

/**
 * Dash effects and the marker paths drawn by the compass-like views.
 * All paths are centered on (0, 0); the caller translates and rotates the canvas.
 */
object DashPathEffectFactory {

    /**
     * A dash effect with dashes and gaps of the same length.
     *
     * @param dashLen Length of a dash and of a gap in px.
     */
    fun create(dashLen: Float): PathEffect = DashPathEffect(floatArrayOf(dashLen, dashLen), 0f)

    /**
     * A four-pointed star with points of the given length in the north, east, south and west.
     *
     * @param length Distance from the center to each point.
     */
    fun createStarPath(length: Float): Path {
        val waist = length / 6f
        return Path().apply {
            moveTo(0f, -length)
            lineTo(waist, -waist)
            lineTo(length, 0f)
            lineTo(waist, waist)
            lineTo(0f, length)
            lineTo(-waist, waist)
            lineTo(-length, 0f)
            lineTo(-waist, -waist)
            close()
        }
    }

    /**
     * A triangle hanging down from (0, 0), i.e. a tick on the top of a ring pointing to its center.
     *
     * @param length The height of the triangle.
     */
    fun createTickArrowPath(length: Float): Path = Path().apply {
        moveTo(-length / 2f, 0f)
        lineTo(length / 2f, 0f)
        lineTo(0f, length)
        close()
    }

    /**
     * An arrow starting at (0, 0) and pointing down (positive y); callers rotate by the course + 180°.
     *
     * @param length The length of the arrow.
     */
    fun createTargetArrowPath(length: Float): Path {
        val head = length * 0.35f
        val shaft = length * 0.06f
        return Path().apply {
            moveTo(-shaft, 0f)
            lineTo(shaft, 0f)
            lineTo(shaft, length - head)
            lineTo(head / 2f, length - head)
            lineTo(0f, length)
            lineTo(-head / 2f, length - head)
            lineTo(-shaft, length - head)
            close()
        }
    }

    /**
     * A navigation arrow centered on (0, 0) pointing up (negative y), with a notch at its tail.
     *
     * @param size The total height of the arrow.
     */
    fun createArrowPath(size: Float): Path {
        val half = size / 2f
        return Path().apply {
            moveTo(0f, -half)
            lineTo(size * 0.35f, half)
            lineTo(0f, size * 0.25f)
            lineTo(-size * 0.35f, half)
            close()
        }
    }
}
