package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.model.Orientation

/**
 * Base of the views showing a bearing (compass rose, bearing dial, direction arrow).
 *
 * Draws the fixed heading indicator on top of the view, keeps the marker colors and whether a
 * target is active. While [registerSensorListener] is set and the view is attached, it follows the
 * device's rotation-vector sensor itself and passes each reading to [CompassListener.setOrientation];
 * otherwise the owner feeds the orientation.
 *
 * @param context The context.
 * @param attrs The attribute set.
 * @param registerSensorListener Whether to listen to the orientation sensor while attached.
 */
abstract class BearingIndicatorView(
    context: Context, attrs: AttributeSet?,
    registerSensorListener: Boolean
) : View(context, attrs), SensorEventListener {

    /**
     * Whether the view follows the orientation sensor by itself while attached to a window.
     */
    var registerSensorListener: Boolean = registerSensorListener
        set(value) {
            field = value
            if (isAttachedToWindow) {
                if (value) startSensor() else stopSensor()
            }
        }

    /**
     * Color of the north marker.
     */
    protected val mainMarkerNorthColor: Int = ContextCompat.getColor(context, R.color.compass_marker_north)

    /**
     * Color of the other cardinal markers.
     */
    protected val mainMarkerColor: Int = ContextCompat.getColor(context, R.color.compass_marker)

    /**
     * True while there is a destination to point to.
     */
    var hasActiveTarget = false
        private set

    /**
     * Optional icon beside the view showing the source of the orientation (sensor or GPS).
     */
    var sourceIndicatorView: ImageView? = null

    private val indicatorPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.compass_indicator)
    }
    private val indicatorPath = Path()

    private var sensorManager: SensorManager? = null
    private val sensorOrientation = Orientation(Orientation.Source.MAG_SENSOR)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private var sensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    /**
     * Copy the state of another view of the same kind.
     *
     * @param other Another View.
     */
    open fun copyFrom(other: View) {
        copyStateFrom(other)
    }

    /**
     * Copy the state of another view of the same kind.
     *
     * @param other Another View.
     */
    open fun copyStateFrom(other: View) {}

    /**
     * Sets whether there is a destination.
     */
    fun updateActiveTarget(active: Boolean) {
        if (hasActiveTarget != active) {
            hasActiveTarget = active
            invalidate()
        }
    }

    /**
     * Draws the fixed heading indicator: a small triangle at the top center pointing into the view.
     */
    protected fun drawIndicator(canvas: Canvas) {
        val size = minOf(width, height) / 12f
        val cx = width / 2f
        indicatorPath.rewind()
        indicatorPath.moveTo(cx - size / 2f, 0f)
        indicatorPath.lineTo(cx + size / 2f, 0f)
        indicatorPath.lineTo(cx, size)
        indicatorPath.close()
        canvas.drawPath(indicatorPath, indicatorPaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (registerSensorListener) startSensor()
    }

    override fun onDetachedFromWindow() {
        stopSensor()
        super.onDetachedFromWindow()
    }

    private fun startSensor() {
        if (isInEditMode || sensorManager != null) return
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        if (sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)) {
            sensorManager = sm
        }
    }

    private fun stopSensor() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        val azimuth = (Math.toDegrees(orientationAngles[0].toDouble()).toFloat() + 360f) % 360f
        if (this is CompassListener) {
            setOrientation(sensorOrientation.update(azimuth, sensorAccuracy))
            invalidate()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        sensorAccuracy = accuracy
    }
}
