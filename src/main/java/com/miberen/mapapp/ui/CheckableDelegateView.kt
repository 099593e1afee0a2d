package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import androidx.compose.runtime.internal.StabilityInferred

/**
 * A special [Checkable] instance.
 * Will find the first instance with tag "checker" instead of using a
 * static layout ID.
 *
 * @param context the context
 * @param attrs the attrs
 */
@StabilityInferred(parameters = 0)
class CheckableDelegateView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), Checkable {

    private var checkable: Checkable? = null

    private fun getCheckable(): Checkable {
        if (checkable == null) {
            // The first call requires a descendant tagged "checker" that implements Checkable.
            // Otherwise it fails. The result is cached.
            val theChecker = findViewWithTag<View>("checker")
            // This keeps the child from taking focus and clicks, so the container handles them.
            theChecker.isFocusable = false
            theChecker.isClickable = false
            checkable = theChecker as Checkable
        }
        return checkable!!
    }

    override fun isChecked(): Boolean {
        return getCheckable().isChecked
    }

    override fun setChecked(checked: Boolean) {
        getCheckable().isChecked = checked
    }

    override fun toggle() {
        getCheckable().toggle()
    }

    companion object DelegateViewCompanion

}
