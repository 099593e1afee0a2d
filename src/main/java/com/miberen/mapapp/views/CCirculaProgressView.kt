package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A [CLabel] whose value is a [ProgressGaugeView] ring, the unit ("%") beside it.
 */
class CCirculaProgressView(context: Context, attrs: AttributeSet?) : CLabel(context, attrs) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?): View = ProgressGaugeView(ctx)
}
