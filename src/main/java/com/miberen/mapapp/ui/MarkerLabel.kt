/*
 * Tracks where a marker's text label sits and whether it shows, and owns the TextLabel built for
 * it. That TextLabel is centered horizontally and bottom-aligned, with strokeGap as its last
 * constructor value. showLabel places it and sets its text.
 */
package com.miberen.mapapp.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.color as Colors
import com.miberen.mapapp.R.dimen as Dimens

/**
 * Helper class that keeps track of different marker properties
 */
class MarkerLabel(ctx: Context, x: Float, y: Float) {

    var x: Float = x
        private set

    var y: Float = y
        private set

    var visible = false

    var totalHeight: Float = 0f
        private set

    val view: TextLabel

    init {
        val r = ctx.resources
        val markerTextSize = r.getDimension(Dimens.markerTextSize)
        val halfSpacing = r.getDimension(Dimens.strokeGap)
        view = TextLabel(ctx, null, markerTextSize,
                ContextCompat.getColor(ctx, Colors.markerFill),
                ContextCompat.getColor(ctx, Colors.markerStroke),
                HorizontalAlign.CENTER, VerticalAlign.BOTTOM, halfSpacing)
        totalHeight = r.getDimension(DimenRes.labelPadding)
        view.textSize = totalHeight
        // totalHeight becomes labelPadding + markerTextSize + strokeGap; for example 4 + 12 + 2 =
        // 18.
        totalHeight += markerTextSize + halfSpacing
    }

    /**
     * Moves the label and marks it visible; this class never hides it again, so callers reset
     * visible themselves.
     */
    fun showLabel(x: Float, y: Float, label: String) {
        this.x = x
        this.y = y
        visible = true
        view.setText3(label)
    }
}
