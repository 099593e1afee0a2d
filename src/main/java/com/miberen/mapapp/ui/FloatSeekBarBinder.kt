package com.miberen.mapapp.ui

import kotlin.math.roundToInt

/**
 * Maps a float preference value (e.g. a line width between a narrow and a wide value)
 * to the integer progress of a seek bar and back.
 */
object FloatSeekBarBinder {

    /** The progress of the seek bar at the [max] value; [min] is progress 0. */
    const val MAX_PROGRESS = 100

    /**
     * @return the seek-bar progress for [value] within [min]..[max].
     */
    fun valueToProgress(value: Float, min: Float, max: Float): Int {
        if (max <= min) return 0
        val progress = ((value - min) / (max - min) * MAX_PROGRESS).roundToInt()
        return progress.coerceIn(0, MAX_PROGRESS)
    }

    /**
     * @return the value within [min]..[max] for the seek-bar [progress].
     */
    fun progressToValue(progress: Int, min: Float, max: Float): Float {
        val p = progress.coerceIn(0, MAX_PROGRESS)
        return min + (max - min) * p / MAX_PROGRESS
    }
}
