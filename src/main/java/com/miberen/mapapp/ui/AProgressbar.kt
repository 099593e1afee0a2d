package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The indeterminate progress bar of the map status panel (MapStatusFragment shows it while tiles load).
 */
class AProgressbar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ProgressBar(ctx, attrs) {

    init {
        isIndeterminate = true
    }
}
