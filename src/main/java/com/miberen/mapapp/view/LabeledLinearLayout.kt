/*
 * A vertical LinearLayout that strokes a rounded outline around its children, inset by half the
 * padding on each side. The top edge is left open where the label sits, so the text appears to
 * interrupt the border. The label text and the text paint both re-measure the text through
 * updateTextMetrics. The outline path is rebuilt on every draw from the current size and padding.
 * The constructor sets up the paints before it reads the label attribute.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResources2.ColorRes
import com.miberen.mapapp.AppResources2.DimenRes
import com.miberen.mapapp.AppResources2.StyleableRes
import org.apache.commons.lang3.StringUtils

/**
 * A [android.widget.LinearLayout] with an integrated label drawn in the top-left corner.
 */
class LabeledLinearLayout : LinearLayout {

    /**
     * A single Path is reset and reused on each draw instead of being allocated each time.
     */
    private val outlinePath = Path()
    private val borderPaint: Paint = Paint()
    private var textPaint: TextPaint
    private val labelPaddingStart: Float
    private val labelPaddingEnd: Float
    private var halfTextHeight: Float = 0f
    private var textWidth: Float = 0f

    /**
     * Override or retrieve the used paint for the label text.
     */
    var paintText: TextPaint
        get() = textPaint
        set(value) {
            textPaint = value
            updateTextMetrics()
        }

    /**
     * Get or set the label text.
     */
    var label = ""
        /** @suppress */
        set(value) {
            field = value
            updateTextMetrics()
        }

    /** @suppress */
    constructor(ctx: Context, attrs: AttributeSet? = null) : super(ctx, attrs) {
        // Both paints are configured before any label is set, because the label setter measures
        // text with textPaint.
        borderPaint.apply {
            strokeWidth = if (isInEditMode) 3f else resources.getDimension(DimenRes.default_line_stroke_size)
            color = ContextCompat.getColor(ctx, ColorRes.boxOutline)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeMiter = strokeWidth
            pathEffect = CornerPathEffect(resources.getDimension(DimenRes.corner_path_effect_radius))
        }
        textPaint = TextPaint().apply {
            textSize = if (isInEditMode) 16f else resources.getDimension(DimenRes.default_font_size)
            color = ContextCompat.getColor(ctx, ColorRes.text)
            isAntiAlias = true
        }

        labelPaddingStart = resources.getDimension(DimenRes.default_margin)
        labelPaddingEnd = resources.getDimension(DimenRes.default_margin)

        // This overrides any orientation given in XML, because the superclass constructor has
        // already applied the attributes.
        orientation = LinearLayout.VERTICAL

        // ViewGroups skip their own drawing by default, and clearing the flag lets the draw pass
        // reach onDrawForeground.
        setWillNotDraw(false)

        if (isInEditMode) {
            label = "Label"
        }

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableRes.LabeledLinearLayout)
            a.getString(StyleableRes.LabeledLinearLayout_lbllinly_label)?.let {
                if (!StringUtils.isBlank(it)) {
                    label = it
                }
            }
            a.recycle()
        }

    }

    override fun onDrawForeground(c: Canvas) {
        //!important call super class
        super.onDrawForeground(c)

        val startX = paddingLeft / 2f
        val startY = paddingTop / 2f
        val endY = height - paddingBottom / 2f
        val endX = width - paddingRight / 2f

        // Unlike LabeledDivider, this checks only for emptiness, so a whitespace-only label still
        // opens a gap.
        val hasLabel = label.isNotEmpty()
        var startLabelX = startX
        var endLabelX = startX
        if (hasLabel) {
            // Example: with startX 0, both paddings 8 and textWidth 40, the text starts at 16 and
            // the top edge resumes at 16 + 40 + 8 = 64.
            startLabelX = startX + labelPaddingStart + labelPaddingEnd
            endLabelX = startLabelX + textWidth + labelPaddingStart
        }

        // the path stays open at the top so the label sits in a gap of the outline
        outlinePath.apply {
            reset()
            // The path starts at the end of the short top-left stub and runs counterclockwise
            // around the box. Without a label, endLabelX equals startX, so the top edge runs back
            // over the stub.
            moveTo(startX + labelPaddingEnd, startY)
            lineTo(startX, startY)
            lineTo(startX, endY)
            lineTo(endX, endY)
            lineTo(endX, startY)
            lineTo(endLabelX, startY)
        }
        c.drawPath(outlinePath, borderPaint)

        if (hasLabel) {
            // Placing the baseline half the text height below the top edge centers the label on
            // the border line.
            c.drawText(label, startLabelX, startY + halfTextHeight, textPaint)
        }
    }

    private fun updateTextMetrics() {
        Rect().apply {
            // The height and width are ink bounds of the current label, measured with the current
            // textPaint.
            textPaint.getTextBounds(label, 0, label.length, this)
            halfTextHeight = height() / 2f
            textWidth = width().toFloat()
        }
    }
}
