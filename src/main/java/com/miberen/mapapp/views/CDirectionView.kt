package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The direction-to-destination data field: [DirectionView] under a label. */
class CDirectionView(context: Context, attrs: AttributeSet?) : LabeledValueView(context, attrs, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?): View = DirectionView(ctx, null)
}
