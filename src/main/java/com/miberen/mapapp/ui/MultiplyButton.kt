package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button showing a speed factor ("x4"); each tap doubles it up to 64, then starts again at 1.
 */
class MultiplyButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    var multiplyFactor = 1
        set(value) {
            field = value
            text = "x$value"
        }

    init {
        multiplyFactor = 1
        setOnClickListener { multiplyFactor = if (multiplyFactor >= 64) 1 else multiplyFactor * 2 }
    }
}
