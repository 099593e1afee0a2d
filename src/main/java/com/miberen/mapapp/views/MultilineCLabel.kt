/*
 * Label variant whose value view is inflated from the multiline_value_view layout as an
 * AdjustingTextView and colored with valueColor.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import com.miberen.mapapp.R.layout as LayoutRes

class MultilineCLabel(context: Context, attrs: AttributeSet?) :
        CLabelWithBottomLeftTextView(context, attrs) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        return (inflate(ctx, LayoutRes.multiline_value_view, null) as AdjustingTextView).apply {
            setTextColor(valueColor)
        }
    }
}
