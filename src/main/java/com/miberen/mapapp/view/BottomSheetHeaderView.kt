/*
 * Wraps a single bold, padded TextView in a horizontal layout and exposes only its text.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The header line of a bottom-sheet list (the WMS wizard's layer list): a bold text.
 */
class BottomSheetHeaderView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    private val headerView = TextView(ctx).apply {
        // Keeps the TextView's current typeface and adds bold to it.
        setTypeface(typeface, Typeface.BOLD)
        // The padding is 12 dp converted to pixels for the screen density, so at density 2 it is
        // 24 px on each side.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    init {
        orientation = HORIZONTAL
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setHeaderText(text: CharSequence) {
        headerView.text = text
    }

    fun getHeaderText(): CharSequence = headerView.text
}
