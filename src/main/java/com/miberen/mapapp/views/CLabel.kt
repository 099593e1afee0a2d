package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import app.util.Measure

/** A text data field (label, unit, value). */
open class CLabel(context: Context, attrs: AttributeSet?) : TextValueView(context, attrs, false) {

    /** The shown measure, as the download progress screen sets it (`value = measure`). */
    var value: Measure? = null
        @JvmName("getMeasure") get
        @JvmName("setMeasure") set(m) {
            field = m
            if (m != null) setValue(m) else setValue(null as String?)
        }
}
