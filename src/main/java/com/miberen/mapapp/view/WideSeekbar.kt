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

    // the style editor's bars (R/StylePropertiesFragment): a list of labels or a float range
    interface ValueChangeListener<T> {
        fun onValueChanged(value: T, fromUser: Boolean)
    }

    /** Maps the bar's [steps] onto values; the bar reports each move by [onProgress]. */
    abstract class ValueMapper {
        internal abstract val steps: Int
        internal abstract fun progress(): Int
        internal abstract fun onProgress(progress: Int, fromUser: Boolean)
    }

    /** One step per label of [values], starting at [initial]. */
    class ListValueMapper(val values: List<String>, initial: String) : ValueMapper() {
        private var index = values.indexOf(initial).coerceAtLeast(0)
        private var listener: ValueChangeListener<String>? = null

        fun setListener(l: ValueChangeListener<String>) {
            listener = l
        }

        fun selectedIndex(): Int = index

        override val steps get() = values.size - 1
        override fun progress() = index
        override fun onProgress(progress: Int, fromUser: Boolean) {
            index = progress.coerceIn(0, values.size - 1)
            listener?.onValueChanged(values[index], fromUser)
        }
    }

    /** [min]..[max] in equal steps; [value] is the current value. */
    class RangeValueMapper(val min: Float, val max: Float) : ValueMapper() {
        var value = min
        private var listener: ValueChangeListener<Float>? = null

        fun setValueListener(l: ValueChangeListener<Float>) {
            listener = l
        }

        override val steps get() = STEPS
        override fun progress() = ((value - min) / (max - min) * STEPS).toInt().coerceIn(0, STEPS)
        override fun onProgress(progress: Int, fromUser: Boolean) {
            value = min + (max - min) * progress / STEPS
            listener?.onValueChanged(value, fromUser)
        }
    }

    var valueMapper: ValueMapper? = null
        set(m) {
            field = m
            if (m == null) return
            max = m.steps
            progress = m.progress()
            setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) m.onProgress(progress, true)
                }

                override fun onStartTrackingTouch(sb: SeekBar) {}

                override fun onStopTrackingTouch(sb: SeekBar) {}
            })
        }

    companion object {
        private const val STEPS = 100
    }
}
