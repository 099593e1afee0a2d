package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.core.graphics.toColorInt
import app.resources.ResourceIdsH
import com.miberen.mapapp.R.styleable as StyleableIds
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.AppResources2.StringRes
import app.util.Measure
import com.miberen.mapapp.TextHelper

/**
 * This is not a View; it draws a Measure onto a canvas supplied by the caller. Colors and size
 * from XML apply only after applyAttributes has been called.
 */
class DirectionView2(private val context: Context) {

    private val textOffset = context.resources.getDimension(AppResources2.DimenRes.smallOffset)

    // text colors, applied to the paints in applyAttributes
    private var mainColor = Color.WHITE
    private var secondaryColor = Color.WHITE

    private var textSize = context.resources.getDimension(AppResources2.DimenRes.directionTextSize)
    /**
     * Starts with secondaryColor; applyAttributes switches it to mainColor.
     */
    private val centerPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Align.CENTER
        textSize = this@DirectionView2.textSize
        typeface = Typeface.DEFAULT_BOLD
        color = secondaryColor
    }
    private val rightPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Align.RIGHT
        textSize = context.resources.getDimension(AppResources2.DimenRes.directionSmallTextSize)
        typeface = Typeface.SANS_SERIF
        color = secondaryColor
    }

    /**
     * Draw the formatted value
     * @param c The [Canvas] to draw on.
     * @param value The value to draw
     * @param centerX x-coordinate the text is aligned to.
     * @param centerY y-coordinate the text is aligned to.
     */
    private fun drawLabel(c: Canvas, value: Measure, centerX: Int, centerY: Int) {
        val distStr = value.formatWithValue(context)
        // rightPaint is right-aligned, so the text ends textOffset left of centerX with its
        // baseline textOffset above centerY.
        c.drawText(distStr, centerX - textOffset, centerY - textOffset, rightPaint)
    }

    /**
     * Draw the label string of the value, if it has one.
     * @param c The [Canvas] to draw on.
     * @param value The [Measure] to draw
     * @param centerX x-coordinate the text is aligned to.
     * @param centerY y-coordinate the text is aligned to.
     * @param paint The paint to use to draw.
     */
    private fun drawSubtitle(c: Canvas, value: Measure, centerX: Int, centerY: Int, paint: Paint) {
        // Nothing is drawn when the measure has no value string.
        val label = value.value ?: return

        // The x position is half of centerX (e.g. 200 gives 100), not centerX itself.
        c.drawText(label, centerX / 2f, centerY - textOffset, paint)
    }

    /**
     * paintValue affects only the subtitle; the formatted value always uses rightPaint.
     */
    fun draw(c: Canvas, unitValue: Measure, centerX: Int, centerY: Int, paintValue: Paint = centerPaint) {
        drawLabel(c, unitValue, centerX, centerY)
        drawSubtitle(c, unitValue, centerX, centerY, paintValue)
    }

    fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, StyleableIds.DirectionColors).apply {
            mainColor = getColor(StyleableIds.DirectionColors_mainColor, mainColor)
            secondaryColor = getColor(StyleableIds.DirectionColors_secondaryColor, secondaryColor)

            recycle()
        }

        // This is read after DirectionColors, so DirectionView_secondaryColor wins when both are
        // set.
        context.obtainStyledAttributes(attrs, StyleableIds.DirectionView, 0, 0).apply {
            textSize = getFloat(StyleableIds.DirectionView_textSize, textSize)
            secondaryColor = getColor(StyleableIds.DirectionView_secondaryColor, secondaryColor)
            recycle()
        }
        // The paints pick up the attribute values only from this point on.
        rightPaint.color = secondaryColor

        centerPaint.apply {
            color = mainColor
            textSize = this@DirectionView2.textSize
        }
    }

    companion object Helper {
        private val colorRed = "#aaff0000".toColorInt()
        private val colorOrange = "#aacc3300".toColorInt()
        private val colorBrown = "#aa996600".toColorInt()
        private val colorGreen = "#aa00cc00".toColorInt()

        /**
         * Indices 0 to 3 follow the same order as colorForIndex; any other index yields the
         * fallback string.
         */
        fun unitLabel(ctx: Context, unit: Int): String {
            return when(unit) {
                0 -> TextHelper.getAppString(ctx, ResourceIdsH.redLevelLabel)
                1 -> TextHelper.getAppString(ctx, ResourceIdsH.orangeLevelLabel)
                2 -> TextHelper.getAppString(ctx, ResourceIdsH.brownLevelLabel)
                3 -> TextHelper.getAppString(ctx, ResourceIdsH.greenLevelLabel)
                else -> TextHelper.getAppString(ctx, StringRes.fallbackLabel)
            }
        }


        /**
         * Maps an index to one of the predefined colors.
         * @param unit The index to provide a color for.
         * @return A [Color] that varies based on the [unit]. Default is [colorRed].
         */
        fun colorForIndex(unit: Int): Int {
            // Index 0 and any unknown index both give colorRed.
            return when(unit) {
                1 -> colorOrange
                2 -> colorBrown
                3 -> colorGreen
                else -> colorRed
            }
        }

        /**
         * Maps certain indices to one of the predefined colors.
         *
         * Compared to [colorForIndex] the [fallbackColor] will be returned for the
         * default case instead of the predefined [colorRed].
         * @param index The index to provide a color for.
         * @param fallbackColor The fallback color for the default case.
         * @return A [Color] that varies based on the [index]. Default is the [fallbackColor].
         * @see colorForIndex for the color values behind the indices.
         */
        fun colorForIndexOr(index: Int, fallbackColor: Int): Int {
            // Unlike colorForIndex, index 0 yields fallbackColor rather than colorRed.
            return when(index) {
                1 -> colorOrange
                2 -> colorBrown
                3 -> colorGreen
                else -> fallbackColor
            }
        }
    }
}
