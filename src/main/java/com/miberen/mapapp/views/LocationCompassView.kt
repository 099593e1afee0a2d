package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The location's compass data field: the numeric compass under a label. */
class LocationCompassView(context: Context, attrs: AttributeSet? = null) : LabeledValueView(context, attrs, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?): View = NumericCompassView(ctx, null)
}
