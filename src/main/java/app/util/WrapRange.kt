package app.util

/**
 * A helper to deal with angles like 355° and 5°
 */
class WrapRange {

    private val min: Float
    private val end: Float
    private val span: Float
    private val center: Float

    /**
     * The range is 0 to end. For angles, end would be 360.
     */
    constructor(end: Float) {
        this.min = 0f
        this.end = end
        span = end
        center = span / 2f
    }

    private constructor(min: Float, end: Float) {
        this.min = min
        this.end = end
        span = end - min
        center = min + span / 2f
    }

    fun wrap(x: Float): Float {
        // Values already inside the range are kept as they are, including end itself. So wrap(360)
        // stays 360.
        if (x >= min && x <= end) return x
        val m = x % end
        // Moves negative remainders back into range. With end 360, wrap(370) gives 10 and
        // wrap(-10) gives 350.
        return if (m < 0f) m + end else m
    }

    private fun distanceCcw(fromX: Float, toX: Float): Float = if (toX > fromX) {
        // fromX must move through the wrapping point to get to toX.
        end - toX + fromX
    } else {
        Math.abs(toX - fromX)
    }

    /**
     * With end 360, going from 350 to 10 is 20 clockwise and 340 counter-clockwise.
     */
    private fun distanceCw(fromX: Float, toX: Float): Float = if (fromX > toX) {
        // fromX must move through the wrapping point to get to toX.
        Math.abs(end - fromX + toX)
    } else {
        toX - fromX
    }

    /**
     * Given two wrapped values, return the unwrapped version of those values such that they are as close together
     * as possible. This applies an offset to the argument values to handle the case where one or both values have
     * been wrapped.
     *
     * Note that this routine modifies and returns the out param `ret`, so the return value is a reference to the
     * argument `ret` array.
     */
    fun unwrapPair(a: Float, b: Float, ret: FloatArray?): FloatArray {
        // The caller's array is reused only if it holds at least two values. Otherwise a new one
        // is returned.
        val outVals = if (ret == null || ret.size < 2) FloatArray(2) else ret

        val _a = wrap(a)
        val _b = wrap(b)

        if (distanceCw(a, b) < distanceCcw(a, b)) {
            if (a > b) {
                // Shifts a below zero so the pair stays adjacent. With end 360, the pair 350 and
                // 10 gives -10 and 10.
                outVals[0] = _a - end
                outVals[1] = _b
            } else {
                outVals[0] = _a
                outVals[1] = _b
            }
        } else {
            if (b > a) {
                outVals[0] = _a
                outVals[1] = _b - end
            } else {
                outVals[0] = _a
                outVals[1] = _b
            }
        }
        return outVals
    }

    override fun toString(): String {
        return "${min} - ${end}"
    }
}
