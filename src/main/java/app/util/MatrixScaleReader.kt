/*
 * Reads scale from a matrix through a reused 9-value buffer. getScale takes the length of the
 * (scaleX, skewY) column, so scale 2 rotated 90°, which is (0, 2), still yields 2.
 */
package app.util

import android.graphics.Matrix

/**
 * Reads the scale from a matrix.
 */
class MatrixScaleReader {
    private val values = FloatArray(9)

    fun getScale(m: Matrix): Float {
        m.getValues(values)
        val scaleX = values[Matrix.MSCALE_X].toDouble()
        val skewY = values[Matrix.MSKEW_Y].toDouble()
        return Math.sqrt(
            scaleX * scaleX + skewY * skewY
        ).toFloat()
    }

    fun getScaleX(m: Matrix): Float {
        m.getValues(values)
        return values[Matrix.MSCALE_X]
    }
}
