/*
 * A LinearLayout that keeps its own checked flag, shows it through the checked drawable state, and
 * on each real change passes the new value to the optional checker button and then to the
 * listener.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.compose.runtime.internal.StabilityInferred

/**
 * A LinearLayout that is itself checkable and forwards its checked state
 * to an optional [CompoundButton] checker and listener.
 *
 * @param context the context
 * @param attrs attributes
 */
@StabilityInferred(parameters = 0)
class CheckableLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), Checkable {

    private var checked = false
    var checker: CompoundButton? = null
    var onCheckedChangedListener: OnCheckedChangedListener? = null

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is requested so that merging state_checked below fits into the array
        // super returns.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, checkedStateSet)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        // Setting the same value again does nothing, so the state is not refreshed and the
        // listener is not called twice.
        if (this.checked != checked) {
            this.checked = checked
            // The field is set first because refreshing rebuilds the state through
            // onCreateDrawableState, which reads isChecked.
            refreshDrawableState()
            checker?.isChecked = checked
            onCheckedChangedListener?.onCheckedChanged(this.checked)
        }
    }

    override fun toggle() {
        // Goes through setChecked, so toggling also refreshes the state and notifies the checker
        // and listener.
        isChecked = !checked
    }

    companion object LinearLayoutCompanion {
        private val checkedStateSet = intArrayOf(android.R.attr.state_checked)
    }

    interface OnCheckedChangedListener {
        fun onCheckedChanged(checked: Boolean)
    }
}
