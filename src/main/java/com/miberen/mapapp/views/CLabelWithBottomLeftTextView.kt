package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * A [CLabel] whose value view starts at the bottom left (subclasses give it several lines).
 */
open class CLabelWithBottomLeftTextView(context: Context, attrs: AttributeSet?) : CLabel(context, attrs)
