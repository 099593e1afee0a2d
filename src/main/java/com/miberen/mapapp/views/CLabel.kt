package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.util.Measure

/**
 * A labelled value: the value view (made by [createValueView]) and its unit beneath.
 */
open class CLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var valueColor: Int = Color.BLACK

    val valueView: View

    var unitView: TextView? = null
        protected set

    /** Shows the measure's value and its unit. */
    var value: Measure? = null
        set(m) {
            field = m
            (valueView as? TextView)?.text = m?.value ?: ""
            unitView?.text = m?.formatUnit(context) ?: ""
        }

    init {
        orientation = VERTICAL
        valueView = createValueView(context, attrs)
        addView(valueView)
        unitView = TextView(context).also { addView(it) }
    }

    protected open fun createValueView(ctx: Context, attrs: AttributeSet?): View {
        return AdjustingTextView(ctx).apply { setTextColor(valueColor) }
    }
}
