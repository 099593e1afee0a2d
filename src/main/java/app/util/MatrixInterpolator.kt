/*
 * Linearly interpolates between two Android matrices element by element. setup copies both 9-value
 * arrays and stores their differences; it must run first, either directly or through the
 * two-argument constructor.
 */
package app.util

import android.graphics.Matrix

/**
 * Class to interpolate values for a matrix.
 */
class MatrixInterpolator {

    private lateinit var srcValues: FloatArray
    private lateinit var dstValues: FloatArray
    private lateinit var deltas: FloatArray

    constructor()

    constructor(src: Matrix, dst: Matrix) {
        setup(src, dst)
    }

    /**
     * Writes src + delta × fraction into reuse, which needs 9 slots. Example: source 2,
     * destination 4 and fraction 0.5 give 3.
     */
    fun interpolate(fraction: Float, reuse: FloatArray) {
        for (i in deltas.indices) {
            reuse[i] = srcValues[i] + deltas[i] * fraction
        }
    }

    fun setup(src: Matrix, dst: Matrix) {
        this.srcValues = FloatArray(9)
        src.getValues(srcValues)

        this.dstValues = FloatArray(9)
        dst.getValues(dstValues)

        this.deltas = FloatArray(9)
        for (i in 0 until deltas.count()) {
            deltas[i] = dstValues[i] - srcValues[i]
        }
    }
}
