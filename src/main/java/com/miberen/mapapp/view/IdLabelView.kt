package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The small label over a sheet's title that says what kind of item it shows (a search hit's category or source).
 */
class IdLabelView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs)
