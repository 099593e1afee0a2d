package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * The value text of a data field: large, centred, one line.
 */
class AdjustingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** Text length the value is sized for (shorter values keep the size). */
    var typicalLength = 0

    init {
        if (attrs == null) {
            textSize = 22f
            gravity = Gravity.CENTER
            maxLines = 1
        }
    }
}
