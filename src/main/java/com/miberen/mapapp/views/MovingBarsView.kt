/*
 * Shows the last 24 integer samples as bottom-aligned bars, newest on the right, scaled against
 * the largest value ever added. addValue shifts the window, and onDraw redraws it using the sizes
 * set in onSizeChanged.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.AppResources2
import java.util.ArrayList
import java.util.Collections

class MovingBarsView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    private val barCount = 24
    private val values = ArrayList<Int>(barCount)
    /**
     * Running maximum over every added value. Unlike getCurrentMax, it does not drop when large
     * samples leave the window.
     */
    private var maxValue = 0

    private var width = 0f
    private var height = 0f

    private var barWidth = resources.getDimension(AppResources2.DimenRes.view_line_width)
    private var barSpacing = 0f
    private var minBarHeight = resources.getDimension(AppResources2.DimenRes.view_line_width)

    private val barPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.BLUE
    }

    init {
        (0 until barCount).forEach {
            values.add(it, 0)
        }
    }

    fun addValue(value: Int) {
        maxValue = Math.max(maxValue, value)
        // Rotating right by one moves the oldest sample to index 0, where it is overwritten, so
        // the list stays at 24 entries.
        Collections.rotate(values, 1)
        values[0] = value
    }

    fun getCurrentMax(): Int {
        return values.fold(0) { acc: Int, v: Int -> Math.max(acc, v) }
    }

    internal fun getValues(): ArrayList<Int> {
        return values
    }

    override fun onDraw(canvas: Canvas) {
        // Pixels per unit: height 100 and maxValue 50 give 2, so a sample of 20 draws 40 px tall.
        // Zero or negative samples draw minBarHeight.
        val hf = maxValue.takeIf { it > 0 }?.let {
            height / maxValue
        } ?: height

        var x = width - barWidth
        values.forEach {
            x -= barWidth + barSpacing
            canvas.drawRect(x, height - (it.takeIf { v -> v > 0 }?.let { v -> v * hf }
                    ?: minBarHeight), x + barWidth, height, barPaint)
        }

    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)

        this.width = newWidth.toFloat()
        this.height = newHeight.toFloat()
        // Equal gap per bar; with width 480 and barWidth 4 the spacing is (480 - 96) / 24 = 16.
        barSpacing = (width - (barWidth * values.size)) / (barCount)
    }
}
