/*
 * A labeled item whose value area is an elevation profile drawn in the item's own colors, with an
 * icon as its extra view.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.miberen.mapapp.views.LabeledValueView

/**
 * UI element for displaying an elevation profile and some labels.
 */
class ElevationProfileItemView(context: Context, attrs: AttributeSet?) :
    LabeledValueView(context, attrs, false) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): ElevationProfileView {
        // Profile text uses the value color, while lines, dashes and labels take the label color;
        // the profile's own labels are hidden.
        return ElevationProfileView(ctx, attrs).apply {
            avRes.textPaint.color = valueColor
            avRes.linePaint.color = labelTextColor
            avRes.dashedPaint.color = labelTextColor
            avRes.labelPaint.color = labelTextColor
            avRes.labelsVisible = false
        }
    }

    override fun createExtraView(ctx: Context, attrs: AttributeSet?, defStyle: Int): ImageView? {
        return createIconView(ctx, attrs, defStyle)
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)
        // Profile data is copied only when the source is also an ElevationProfileItemView.
        if (other is ElevationProfileItemView) {
            (valueView as ElevationProfileView).copyDataFrom(other.valueView)
        }
    }
}
