/*
 * Builds a label TextView and a value TextView, stacked vertically or side by side. The label is
 * read from the layout attribute once, at construction, and both texts can be replaced later.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R

/**
 * A label (the layout's `label` attribute) with its value below it.
 */
open class LabelAndValueView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet?, horizontal: Boolean = false) : LinearLayout(ctx, attrs) {

    private val labelView = TextView(ctx)
    private val valueView = TextView(ctx)

    init {
        orientation = if (horizontal) HORIZONTAL else VERTICAL
        val a = ctx.obtainStyledAttributes(attrs, R.styleable.LabelAndValueView)
        labelView.text = a.getString(R.styleable.LabelAndValueView_label)
        a.recycle()
        addView(labelView)
        addView(valueView)
        // Side by side, the value gets a start padding of 16 raw pixels, not scaled by density, to
        // separate it from the label.
        if (horizontal) valueView.setPaddingRelative(16, 0, 0, 0)
    }

    fun setLabelText(text: String?) {
        labelView.text = text
    }

    fun setValueText(text: String?) {
        valueView.text = text
    }
}
