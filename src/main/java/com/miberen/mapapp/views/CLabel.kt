package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/** A text data field (label, unit, value). */
open class CLabel(context: Context, attrs: AttributeSet?) : TextValueView(context, attrs, false)
