package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A vertical layout whose first child is its title: a tap on the title expands or collapses the rest and tells the
 * [ExpandedStateListener] (the route setup adds and removes its detail panels so).
 */
class ExpandableTitledLinearLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    LinearLayout(ctx, attrs) {

    interface ExpandedStateListener {
        fun onExpandedStateChanged(expanded: Boolean)
    }

    private var listener: ExpandedStateListener? = null

    var isExpanded = false
        private set

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        getChildAt(0)?.setOnClickListener { setExpanded(!isExpanded, true) }
    }

    fun setExpandedStateChangedListener(l: ExpandedStateListener?) {
        listener = l
    }

    fun setExpanded(expanded: Boolean) = setExpanded(expanded, false)

    private fun setExpanded(expanded: Boolean, notify: Boolean) {
        if (expanded == isExpanded) return
        isExpanded = expanded
        for (i in 1 until childCount) getChildAt(i).visibility = if (expanded) View.VISIBLE else View.GONE
        if (notify) listener?.onExpandedStateChanged(expanded)
    }
}
