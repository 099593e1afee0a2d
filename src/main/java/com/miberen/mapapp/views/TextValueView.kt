package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import app.util.Measure

/**
 * A data field whose value is text ([AdjustingTextView]).
 */
open class TextValueView(context: Context, attrs: AttributeSet?, withExtra: Boolean) : LabeledValueView(context, attrs, withExtra) {

    fun setValue(text: String?) {
        (valueView as TextView).text = text ?: "--"
    }

    fun setValue(value: Measure) {
        (valueView as TextView).text = value.formatWithValue(context)
    }

    /** Text length the value is sized for. */
    fun setTypicalValueViewTextLength(length: Int) {
        (valueView as? AdjustingTextView)?.typicalLength = length
    }
}
