package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue
import android.view.View

/**
 * Styles a panel that lies over the map (the legend drawer): it gets the theme's window background, so that the
 * map does not show through it.
 */
object ViewStyler {

    fun applyStyle(ctx: Context, view: View) {
        if (view.background != null) return
        val value = TypedValue()
        if (ctx.theme.resolveAttribute(android.R.attr.colorBackground, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                view.setBackgroundColor(value.data)
            } else if (value.resourceId != 0) {
                view.setBackgroundResource(value.resourceId)
            }
        }
    }
}
