package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/** A text data field with a small text at its bottom left (e.g. the location provider). */
open class CLabelWithBottomLeftTextView(context: Context, attrs: AttributeSet?) : TextValueView(context, attrs, true) {

    override fun createExtraView(ctx: Context, attrs: AttributeSet?, defStyle: Int): View? =
        TextView(ctx).apply { textSize = 10f; setTextColor(labelTextColor) }
}
