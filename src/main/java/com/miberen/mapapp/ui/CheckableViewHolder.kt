package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base class for view holders that radio button/checkbox like behaviour.
 *
 */
abstract class CheckableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var checked = false

    /**
     * Internal: must be implemented by sub types to show checked state in UI
     *
     * @param checked `true` if checked state changed to checked.
     */
    protected abstract fun onCheckedChanged(checked: Boolean)

    /**
     * Set new check state
     *
     * @param state `true` if view is now checked.
     */
    fun setChecked(state: Boolean) {
        // Called on every set, even when the state does not change.
        onCheckedChanged(state)
        checked = state
    }
}
