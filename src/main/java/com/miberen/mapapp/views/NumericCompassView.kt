/*
 * Shows the compass heading as text. While attached it is registered with a LocationUpdater; it
 * averages incoming angles and writes a formatted value at most every 500 ms. Accuracy changes
 * recolor the value text.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DrawableRes
import app.util.AngleAverager
import app.util.LocationUpdater
import app.util.Measure
import app.util.UnitFormatter

class NumericCompassView(ctx: Context, attrs: AttributeSet?) : IconValueView(ctx, attrs, true), LocationUpdater.UpdateListener {

    private val updater = LocationUpdater(ctx)

    private val compassLabelValue = Measure()

    private val angleAverager = AngleAverager(8)
    /**
     * -1 lets the first reading pass the 500 ms check and show immediately.
     */
    private var lastUpdateMillis: Long = -1

    override fun onAttachedToWindow() {
        // No listener is registered in the layout editor.
        if(isInEditMode) return
        // A missing sensor is reported in the value text instead of a heading.
        if (updater.register(this) == LocationUpdater.Status.NO_SENSOR) {
            setValue("No Sensor!")
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        updater.unregister(this)
        super.onDetachedFromWindow()
    }

    init {
        (bottomLeftIconView as ImageView?)?.setImageDrawable(
                ContextCompat.getDrawable(context, DrawableRes.compass_mag_sensor))
    }

    override fun onAccuracyChanged(accuracy: Int) {
        setValueTextColorForAccuracy(accuracy)
    }

    override fun onOrientationChanged(orientationDeg: Float, accuracy: Int) {
        // Falls back to the raw reading whenever the averager returns null.
        val angle = angleAverager.pushAngle(orientationDeg) ?: orientationDeg
        val now = System.currentTimeMillis()
        if (now - lastUpdateMillis > 500) {
            setValue(UnitFormatter.formatAngle(angle, compassLabelValue))
            lastUpdateMillis = now
        }
    }

}
