/*
 * Draws one circle for each integer from minValue to maxValue, spaced evenly across the view and
 * joined by lines, and lets a touch drag pick a value. onSizeChanged stores the size and calls
 * updateLayout, which works out the step width, thumb radius and text size that onDraw and valueAt
 * then use. After the first layout, changing minValue or maxValue runs that layout again. Touch
 * events turn the x position into a value through valueAt, update valueHigh or valueLow and notify
 * seekbarChangeListener, while the value being dragged is shown in a linked
 * SegmentsSeekbarTouchIndicatorView or, if none is set, in a bubble drawn on this view.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.LabelRenderer
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import com.miberen.mapapp.ui.resolveThemeAttribute
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.styleable as StyleableRes

/**
 * A simple seekbar-like view which will draw [Int] steps, for example: 1 - 5.
 * It will adjust the thumb sizes/distance to fit the [maxValue]-[minValue] range.
 *
 */
class SegmentsSeekbar(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * High lets a drag move only valueHigh; LowAndHigh lets a drag move either end of a range,
     * with the end picked on ACTION_DOWN.
     */
    enum class SeekbarMode {
        High,
        LowAndHigh
    }

    /**
     * These callbacks are called only from touch handling; setting the value properties in code
     * does not call them.
     */
    interface SeekbarChangeListener {
        fun onHighChanged(value: Int)
        fun onLowChanged(value: Int)
        /**
         * Called on both ACTION_UP and ACTION_CANCEL.
         */
        fun onTouchReleased()
    }

    var seekbarChangeListener: SeekbarChangeListener? = null

    /**
     * The minimum value.
     */
    var minValue = 1
        set(min) {
            field = min
            // Before the first onSizeChanged the size is still zero, so the layout is left for
            // onSizeChanged to compute.
            if (laidOut) updateLayout()
        }

    /**
     * The maximum value.
     */
    var maxValue = 10
        set(max) {
            field = max
            if (laidOut) updateLayout()
        }

    /**
     * The current value, within [minValue]-[maxValue].
     */
    var valueHigh = 5

    /**
     * The current low value, within [minValue]-[valueHigh].
     */
    var valueLow = 0

    /**
     * Assigning a view gives it the accent color, but its bounds are set only in updateLayout, so
     * a view assigned after layout gets them on the next resize or range change.
     */
    var indicatorView: SegmentsSeekbarTouchIndicatorView? = null
        set(value) {
            value?.colorControl = accentColor
            field = value
        }

    var mode = SeekbarMode.High

    private var width = 0f
    private var height = 0f

    private var centerY = 0f

    private val accentColor = ctx.resolveThemeAttribute(android.R.attr.colorAccent)

    private val thumbPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.stroke)
        color = accentColor
        style = Paint.Style.FILL
    }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.text)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }

    /**
     * Copies labelPaint's settings, so alignment and typeface are shared; only the color differs,
     * and updateLayout keeps both text sizes equal.
     */
    private val inactiveLabelPaint = Paint(labelPaint).apply {
        color = ContextCompat.getColor(ctx, ColorRes.disabled)
    }

    private var firstStepX = 0f
    private var stepWidth = 0f
    private var thumbRadius = 0f
    /**
     * Upper limit for thumbRadius, so wide steps don't produce oversized circles.
     */
    private val maxThumbRadius = resources.getDimension(DimenRes.seekbar_thumb_radius)
    private var laidOut = false

    private var touchX = 0f
    private var touching = false

    private val valueLabel = TextLabel(
        ctx,
        null,
        ctx.resources.getDimension(DimenRes.text_label_txt_medium),
        accentColor,
        ContextCompat.getColor(ctx, ColorRes.com_bg),
        HorizontalAlign.CENTER,
        VerticalAlign.BOTTOM
    ).apply {
        backgroundStyle = LabelRenderer.BubbleShape.Circle
    }

    /**
     * When true, a LowAndHigh drag moves valueLow; otherwise it moves valueHigh. It is set on
     * ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var draggingHigh = false


    /**
     * minValue and maxValue go through their setters here, but laidOut is still false, so no
     * layout runs yet.
     */
    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableRes.SegmentsSeekbar)
            minValue = a.getInt(StyleableRes.SegmentsSeekbar_minValue, minValue)
            maxValue = a.getInt(StyleableRes.SegmentsSeekbar_maxValue, maxValue)
            valueHigh = a.getInt(StyleableRes.SegmentsSeekbar_valueHigh, valueHigh)
            mode = if (a.getBoolean(StyleableRes.SegmentsSeekbar_lowAndHigh, false)) SeekbarMode.LowAndHigh else SeekbarMode.High
            // In High mode valueLow is pinned to minValue, so every step up to valueHigh counts as
            // active in onDraw.
            valueLow = if (mode == SeekbarMode.LowAndHigh) {
                a.getInt(StyleableRes.SegmentsSeekbar_valueLow, minValue)
            } else {
                minValue
            }
            a.recycle()
        }
    }

    private fun drawValue(c: Canvas, v: Int, x: Float, y: Float, paint: Paint) {
        // Moves the text 1px left and lowers the baseline by the descent plus 2px, so the digits
        // sit over the circle center at y.
        c.drawText(v.toString(), x - 1, y + paint.descent() + 2, paint)
    }

    private fun updateLayout() {
        // Each value gets a square slot no wider than the view is tall. Example: width 500, height
        // 80 and range 1..5 give stepWidth min(80, 100) = 80, thumbRadius min(38, maxThumbRadius),
        // and firstStepX (500 - 400) / 2 + 40 = 90, which centers the row horizontally.
        stepWidth = min(height, width / (maxValue - minValue + 1))
        thumbRadius = min((stepWidth / 2f) - 2, maxThumbRadius)
        firstStepX = ((width - (maxValue - minValue + 1) * stepWidth) / 2f) + (stepWidth / 2f)
        // Text size is a third of the slot width, so the digits scale with the step size.
        val paintTextSize = stepWidth * 0.33f
        labelPaint.textSize = paintTextSize
        inactiveLabelPaint.textSize = paintTextSize
        // The bounds are the first and last thumb centers in this view's x coordinates: 90 and 410
        // in the example above.
        indicatorView?.apply {
            minX = firstStepX
            maxX = firstStepX + (maxValue - minValue) * stepWidth
        }
        laidOut = true
    }

    /**
     * In High mode the listener fires only when the value changes. In LowAndHigh mode a value that
     * would cross the other end is ignored, so a touch never puts valueLow above valueHigh, and
     * the listener fires even when the value is unchanged.
     */
    private fun updateValueFromTouch(touchX: Float) {
        val newValue = valueAt(touchX)
        when (mode) {
            SeekbarMode.High -> {
                if (newValue != valueHigh) {
                    valueHigh = newValue
                    valueLabel.setText3(newValue.toString())
                    seekbarChangeListener?.onHighChanged(valueHigh)
                }
            }
            SeekbarMode.LowAndHigh -> {
                if (draggingHigh) {
                    if (newValue <= valueHigh) {
                        valueLow = newValue
                        valueLabel.setText3(valueLow.toString())
                        seekbarChangeListener?.onLowChanged(valueLow)
                    }
                } else {
                    if (newValue >= valueLow) {
                        valueHigh = newValue
                        valueLabel.setText3(valueHigh.toString())
                        seekbarChangeListener?.onHighChanged(valueHigh)
                    }
                }
            }
        }
    }

    /**
     * Rounds the offset from the first thumb to the nearest step, then clamps it to the range.
     * Example with firstStepX 90, stepWidth 80 and minValue 1: x 250 gives 1 + round(2.0) = 3, and
     * x 10 gives 1 + round(-1.0) = 0, which is clamped to 1.
     */
    private fun valueAt(x: Float): Int = max(min(minValue + ((x - firstStepX) / stepWidth).roundToInt(), maxValue), minValue)

    override fun onDraw(c: Canvas) {
        super.onDraw(c)

        // Each connecting line runs from the edge of the previous circle to the edge of the
        // current one, so the lines stop at the circles.
        var drawX = firstStepX
        for ((i, curVal) in (minValue..maxValue).withIndex()) {
            if (i > 0) {
                val x1 = drawX - stepWidth
                c.drawLine(x1 + thumbRadius, centerY, drawX - thumbRadius, centerY, thumbPaint)
            }

            // A step is active when it lies within valueLow..valueHigh. Active thumbs are filled
            // and inactive ones outlined; thumbPaint's style is reset on every pass, and the label
            // uses the matching paint.
            val active = curVal <= valueHigh && curVal >= valueLow
            thumbPaint.style = if (active) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
            c.drawCircle(drawX, centerY, thumbRadius, thumbPaint)

            val labelPaint = if (active) this.labelPaint else inactiveLabelPaint
            drawValue(c, curVal, drawX, centerY, labelPaint)
            drawX += stepWidth
        }

        // showValue returns Unit, which is never null, so the fallback bubble is drawn on this
        // canvas only when no indicatorView is set.
        if (touching) {
            indicatorView?.showValue(touchX, valueLabel.getText() ?: "")
                ?: valueLabel.draw(c, touchX, 0f, 0f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        centerY = height / 2f
        updateLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled leaves the touch to other views.
        if (!isEnabled) return false

        val x = event.x
        touchX = x

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Picks the end whose value is closer to the touched step, and valueHigh on a tie.
                // Example: low 2, high 6 and a touch on 3 give distances 1 and 3, so draggingHigh
                // becomes true and valueLow moves.
                if (mode == SeekbarMode.LowAndHigh) {
                    val clicked = valueAt(touchX)
                    val distHigh = abs(valueHigh - clicked)
                    val distLow = abs(valueLow - clicked)
                    if (distLow < distHigh) {
                        draggingHigh = true
                    }
                }
                updateValueFromTouch(touchX)
            }

            MotionEvent.ACTION_MOVE -> {
                updateValueFromTouch(touchX)
                // touching is set only on moves, so a tap without movement never shows the value
                // label.
                touching = true
            }

            MotionEvent.ACTION_UP -> {
                updateValueFromTouch(touchX)
                touching = false
                seekbarChangeListener?.onTouchReleased()
                indicatorView?.hideIndicator()
                if (mode == SeekbarMode.LowAndHigh) {
                    draggingHigh = false
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                touching = false
                seekbarChangeListener?.onTouchReleased()
                indicatorView?.hideIndicator()
                draggingHigh = false
            }
        }
        // Redraws after every event so the thumb fills and the value label follow the touch.
        invalidate()

        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Only the thumb and line color changes; the label paints keep their colors.
        thumbPaint.color = if (enabled) accentColor else Color.GRAY
    }
}
