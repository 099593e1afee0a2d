package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The value text of a [CLabel]: a single or multi line text that keeps its text size.
 */
open class AdjustingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
