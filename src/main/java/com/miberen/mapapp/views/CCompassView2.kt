package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The compass data field: [CompassView2] under a label. */
class CCompassView2(context: Context, attrs: AttributeSet?) : LabeledValueView(context, attrs, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?): View = CompassView2(ctx, null)
}
