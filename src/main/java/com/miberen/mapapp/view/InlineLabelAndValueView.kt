package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet

/**
 * A label with its value beside it on one line.
 */
class InlineLabelAndValueView(ctx: Context, attrs: AttributeSet?) : LabelAndValueView(ctx, attrs, true)
