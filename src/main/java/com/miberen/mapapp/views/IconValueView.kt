package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Color
import android.hardware.SensorManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.Measure

/**
 * A data-field view: a value in large text, with an optional small icon at its bottom left (the numeric compass shows
 * the heading and the icon of its source).
 */
open class IconValueView(ctx: Context, attrs: AttributeSet?, withIcon: Boolean) : LinearLayout(ctx, attrs) {

    val valueView = TextView(ctx).apply { textSize = 24f; gravity = Gravity.CENTER }

    /** The icon at the bottom left, null without one. */
    val bottomLeftIconView: View? = if (withIcon) ImageView(ctx) else null

    private val defaultColor = valueView.currentTextColor

    init {
        orientation = VERTICAL
        addView(valueView)
        bottomLeftIconView?.let { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
    }

    fun setValue(text: String) {
        valueView.text = text
    }

    fun setValue(value: Measure) {
        valueView.text = value.formatWithValue(context)
    }

    /** The value turns red while the sensor is unreliable, orange while its accuracy is low. */
    fun setValueTextColorForAccuracy(accuracy: Int) {
        valueView.setTextColor(
            when (accuracy) {
                SensorManager.SENSOR_STATUS_UNRELIABLE, SensorManager.SENSOR_STATUS_NO_CONTACT -> Color.RED
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> Color.rgb(255, 152, 0)
                else -> defaultColor
            }
        )
    }
}
