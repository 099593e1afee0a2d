/*
 * Provides a strip on which a SegmentsSeekbar, through its indicatorView, shows the value being
 * dragged as a bubble on a vertical line. The seekbar calls showValue while a drag moves and
 * hideIndicator when it ends. Both methods only set state and invalidate, and onDraw does the
 * drawing. onSizeChanged builds the bubble and resets the horizontal limits, which later writes to
 * minX and maxX can only narrow. When no value is shown, a hint text may be drawn, and an optional
 * viewLabel is drawn at the bottom left.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.LabelRenderer
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.resolveThemeAttribute
import kotlin.math.max
import kotlin.math.min
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.styleable as StyleableRes

/**
 * A [View] used as a helper for [SegmentsSeekbar]s providing a drawing space for showing the current
 * value when dragging the [SegmentsSeekbar]'s thumb.
 *
 */
class SegmentsSeekbarTouchIndicatorView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * Built in onSizeChanged; until then the safe calls in showValue and onDraw do nothing.
     */
    private var bubble: TextLabel? = null
    private var indicatorX = 0f
    private var centerY = 0f
    private var lastLabel: String = ""
    private var showingValue = false

    private val appContext: Context = ctx.applicationContext

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.stroke_small)
        color = Color.BLACK
        style = Paint.Style.STROKE
    }

    /**
     * True only inside onSizeChanged; at any other time the minX and maxX setters keep the tighter
     * of the old and new value.
     */
    private var resetBounds = false
    internal var minX = 0f
        set(newMin) {
            // Example: after a resize minX is h/3, say 20. A later write of 90 raises it to 90,
            // but a write of 50 leaves it at 90 until the next resize.
            field = if (resetBounds) newMin else max(field, newMin)
        }
    internal var maxX = Float.MAX_VALUE
        set(newMax) {
            field = if (resetBounds) newMax else min(field, newMax)
        }
    /**
     * Passed to the TextLabel that onSizeChanged builds, so a color set after that takes effect
     * only after the next resize.
     */
    internal var colorControl = ctx.resolveThemeAttribute(android.R.attr.colorAccent)

    private val viewLabelPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.icon)
        textSize = resources.getDimension(DimenRes.text_label_txt_xsmall)
        textAlign = Paint.Align.LEFT
    }

    private val hintPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.disabled)
        typeface = Typeface.DEFAULT_BOLD
        textSize = resources.getDimension(DimenRes.text_label_txt_medium)
        textAlign = Paint.Align.CENTER
    }

    /**
     * The padding on the left of the optional [viewLabel]
     */
    var viewLabelPaddingLeft: Float = resources.getDimension(DimenRes.std_padding)

    /**
     * The hint text.
     */
    var hintText: String? = null

    /**
     * `true` once the hint has been drawn
     */
    private var drawHint: Boolean = false

    var viewLabel: String? = null

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, StyleableRes.SegmentsSeekbarTouchIndicatorView)
            if (ta.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_hintText)) {
                hintText = ta.getString(StyleableRes.SegmentsSeekbarTouchIndicatorView_hintText)
            }
            if (ta.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabel)) {
                viewLabel = ta.getString(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabel)
            }
            if (ta.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft)) {
                viewLabelPaddingLeft = ta.getDimension(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft, viewLabelPaddingLeft)
            }
            ta.recycle()
        }
    }

    fun hideIndicator() {
        showingValue = false
        invalidate()
    }

    fun showValue(x: Float, label: String) {
        // Clamps x into minX..maxX so the line and the bubble stay inside the limits set by the
        // resize and the seekbar.
        indicatorX = min(max(minX, x), maxX)
        if (lastLabel != label) {
            bubble?.setText3(label)
        }
        showingValue = true
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)

        // Null or blank labels are skipped; otherwise the label's baseline sits on the bottom
        // edge, inset by viewLabelPaddingLeft.
        viewLabel.apply {
            if (this.isNullOrBlank()) {
                return@apply
            }
            c.drawText(this, viewLabelPaddingLeft, height.toFloat(), viewLabelPaint)
        }


        if (showingValue) {
            c.apply {
                // The line runs from the bottom edge up to the middle. The canvas is then moved so
                // the bubble draws at 0,0, and restore undoes the move.
                drawLine(indicatorX, height.toFloat(), indicatorX, centerY, strokePaint)
                save()
                translate(indicatorX, centerY)
                bubble?.draw(this, 0f, 0f, 0f)
                restore()
            }
        } else {
            // The hint, if set, is drawn only once
            if (!drawHint && !hintText.isNullOrBlank()) {
                // Centered between minX and maxX. Because drawHint stays true, any later redraw,
                // such as the one after hideIndicator, leaves the hint out.
                c.drawText(hintText!!, minX + ((maxX - minX) / 2f), centerY, hintPaint)
                drawHint = true
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A new bubble replaces the old one on every resize and gets its text from the next
        // showValue call.
        bubble = TextLabel(
            context,
            null,
            h / 3f,
            ContextCompat.getColor(appContext, ColorRes.com_bg),
            colorControl
        ).apply {
            textSize = resources.getDimension(DimenRes.text_label_txt_small)
            backgroundStyle = LabelRenderer.BubbleShape.Circle
        }
        centerY = h / 2f

        // resetBounds lets these writes replace the limits instead of narrowing them, leaving an
        // inset of h/3 on each side; for example, h 60 and w 600 give 20..580.
        resetBounds = true
        minX = h / 3f
        maxX = w - (h / 3f)
        resetBounds = false
    }
}
