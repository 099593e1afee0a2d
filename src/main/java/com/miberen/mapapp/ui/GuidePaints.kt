/*
 * Holds the paints and spacing metrics for drawing guide lines and their labels. The init block
 * first applies optional XML attributes for colors and label visibility. It then derives the dash
 * length, paddings, offsets and widths from dimension resources. labelsVisible switches the start
 * and end offsets between text-based widths and baseSpacing. drawLine draws one dashed segment
 * with dashedPaint.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.StyleableAttrs
import com.miberen.mapapp.R.color as Colors
import com.miberen.mapapp.R.dimen as Dimens

class GuidePaints(context: Context, attrs: AttributeSet?) {

    var lineColor = Color.WHITE
        private set

    private var accentColor = Color.parseColor("#ff3333cc")

    private val defaultLineColor = ContextCompat.getColor(context, Colors.defaultLine)
    private val defaultTextColor = ContextCompat.getColor(context, Colors.defaultText)

    val guidePaint = Paint().apply {
        color = Color.parseColor("#ff33cc33")
        textSize = 24f
        isAntiAlias = true
        strokeWidth = context.resources.getDimension(Dimens.strokeWidth)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeMiter = context.resources.getDimension(Dimens.strokeMiter)
    }

    val linePaint = Paint().apply {
        color = defaultLineColor
        strokeWidth = context.resources.getDimension(Dimens.strokeWidth)
        style = Paint.Style.STROKE
    }

    /**
     * A copy of linePaint taken at construction, so later changes to linePaint don't reach it;
     * that is why the color attribute sets both. init gives it a dash pattern of strokeGap on,
     * strokeGap off.
     */
    val dashedPaint = Paint(linePaint)

    val labelPaint = Paint().apply {
        isAntiAlias = true
        color = defaultTextColor
        textAlign = Paint.Align.RIGHT
    }

    val textPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        textSize = context.resources.getDimension(Dimens.textSize)
    }

    var labelsVisible = true
        set(value) {
            // Changing visibility recomputes the offsets: 5 and 2 times the label text size when
            // shown, baseSpacing when hidden. Example: text size 12 gives 60 and 24.
            if (value != field) {
                field = value
                startOffset = if (value) labelPaint.textSize * 5 else baseSpacing
                endOffset = if (labelsVisible) labelPaint.textSize * 2 else baseSpacing
            }
        }

    /**
     * Length of the dash-line.
     */
    var dashLength = 0f
        private set

    var topPad = 0f
        private set

    var bottomPad = 0f
        private set

    var startOffset = 0f
        private set

    var endOffset = 0f
        private set

    var halfSpacing = 0f
        private set

    var totalWidth = 0f
        private set

    var sideSpacing = 0f
        private set

    var strokeSpacing = 0f
        private set

    var baseSpacing = 0f
        private set

    private val path = Path()

    init {
        attrs?.also {
            // Each attribute is applied only when present; otherwise the defaults above stay.
            val array = context.obtainStyledAttributes(it, StyleableAttrs.attrsTile)
            if (array.hasValue(StyleableAttrs.attrsLineColor)) {
                lineColor = array.getColor(StyleableAttrs.attrsLineColor, lineColor)
            }
            if (array.hasValue(StyleableAttrs.attrsAccentColor)) {
                accentColor = array.getColor(StyleableAttrs.attrsAccentColor, accentColor)
            }
            if (array.hasValue(StyleableAttrs.attrsLabelsVisible)) {
                // This can run before baseSpacing and the label text size are set, which is why
                // init recomputes both offsets below.
                labelsVisible = array.getBoolean(StyleableAttrs.attrsLabelsVisible, labelsVisible)
            }
            if (array.hasValue(StyleableAttrs.attrsLinePaintColor)) {
                val color = array.getColor(StyleableAttrs.attrsLinePaintColor, defaultLineColor)
                linePaint.color = color
                dashedPaint.color = color
            }
            if (array.hasValue(StyleableAttrs.attrsTextPaintColor)) {
                labelPaint.color = array.getColor(StyleableAttrs.attrsTextPaintColor, defaultTextColor)
            }
            array.recycle()
        }

        val r = context.resources
        val sw = r.getDimension(Dimens.strokeGap)
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(sw, sw), 0f)

        // The dash length and both paddings all equal strokeGap.
        dashLength = sw
        baseSpacing = r.getDimension(DimenRes.baseSpacing)

        bottomPad = dashLength
        topPad = bottomPad
        val markerTextSize = r.getDimension(DimenRes.labelTextSize)
        startOffset = if (labelsVisible) { markerTextSize * 5 } else { baseSpacing }
        endOffset = if (labelsVisible) { markerTextSize * 2 } else { baseSpacing }
        // Rounds dash + text size + top padding up, then adds minMargin. Example: 4 + 12.5 + 4 =
        // 20.5 becomes 21, plus 8 gives 29.
        totalWidth = Math.ceil((dashLength + markerTextSize + topPad).toDouble())
                .toInt() + r.getDimensionPixelSize(DimenRes.minMargin).toFloat()
        // Example: text size 12.5 and topPad 4 give 13 / 2 + 4 = 10.5.
        halfSpacing = (Math.ceil(markerTextSize.toDouble()) / 2.0 + topPad).toFloat()
        sideSpacing = r.getDimension(Dimens.spacing)
        strokeSpacing = r.getDimension(Dimens.spacing)
        // Set last, so later labelsVisible changes scale from this size.
        labelPaint.textSize = markerTextSize
    }

    fun drawLine(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        // One path object is reused, and each call draws only this segment.
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        c.drawPath(path, dashedPaint)
    }

    companion object
}
