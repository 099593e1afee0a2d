package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar over a range of values ([LinearValueMapper]): it reports the picked value to the mapper's
 * [ValueListener], with `fineTuning` true while the thumb is dragged.
 */
class WideSeekbar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatSeekBar(ctx, attrs) {

    fun interface ValueListener<T> {
        fun onValueChanged(value: T, fineTuning: Boolean)
    }

    /** Maps the bar's steps linearly onto [min]..[max], starting at [initial]. */
    class LinearValueMapper(ctx: Context, val min: Float, val max: Float, val initial: Float) {
        private var listener: ValueListener<Float>? = null

        fun setListener(l: ValueListener<Float>) {
            listener = l
        }

        fun valueAt(progress: Int): Float = min + (max - min) * progress / STEPS

        fun progressOf(value: Float): Int = ((value - min) / (max - min) * STEPS).toInt().coerceIn(0, STEPS)

        internal fun report(progress: Int, fineTuning: Boolean) = listener?.onValueChanged(valueAt(progress), fineTuning)
    }

    private var mapper: LinearValueMapper? = null

    fun setValueMapper(m: LinearValueMapper) {
        mapper = m
        max = STEPS
        progress = m.progressOf(m.initial)
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) m.report(progress, true)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {
                m.report(sb.progress, false)
            }
        })
    }

    companion object {
        private const val STEPS = 100
    }
}
