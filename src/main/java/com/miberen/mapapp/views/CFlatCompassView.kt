package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The flat compass (bearing dial) data field: [BearingDialView] under a label. */
class CFlatCompassView(context: Context, attrs: AttributeSet?) : LabeledValueView(context, attrs, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?): View = BearingDialView(ctx, null)
}
