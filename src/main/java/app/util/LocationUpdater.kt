package app.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The device's compass heading from the rotation vector sensor, handed to the registered [UpdateListener]s (the
 * numeric compass view), and helpers for showing location/orientation updates on the map.
 */
class LocationUpdater(ctx: Context) : SensorEventListener {

    enum class Status { OK, NO_SENSOR }

    interface UpdateListener {
        /** The heading in degrees (0 = north, clockwise) and the sensor's accuracy. */
        fun onOrientationChanged(orientationDeg: Float, accuracy: Int)

        fun onAccuracyChanged(accuracy: Int)
    }

    private val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val listeners = ArrayList<UpdateListener>()
    private val rotation = FloatArray(9)
    private val angles = FloatArray(3)
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    /** Starts the heading updates for [l]; [Status.NO_SENSOR] when the device has no rotation sensor. */
    fun register(l: UpdateListener): Status {
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return Status.NO_SENSOR
        if (listeners.isEmpty()) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        if (!listeners.contains(l)) listeners.add(l)
        return Status.OK
    }

    fun unregister(l: UpdateListener) {
        listeners.remove(l)
        if (listeners.isEmpty()) sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, angles)
        val deg = ((Math.toDegrees(angles[0].toDouble()).toFloat() % 360f) + 360f) % 360f
        ArrayList(listeners).forEach { it.onOrientationChanged(deg, accuracy) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        this.accuracy = accuracy
        ArrayList(listeners).forEach { it.onAccuracyChanged(accuracy) }
    }

    companion object {

        /** The label of a compass unit (10 degrees, 11 NATO mils), as the compass data fields show it. */
        fun getUnitLabel(ctx: android.content.Context, unit: Int): String =
            UnitFormatter.formatAngle(0f, null, unit).formatUnit(ctx)

        /** NATO mils (6400 to the circle) to degrees and back, for the compass dials' mil scale. */
        object MilConverter {
            fun milToDegrees(mil: Int): Float = mil * 360f / 6400f
            fun degreesToMil(degrees: Float): Float = degrees * 6400f / 360f
        }

        val converter = MilConverter

        fun milsToDegrees(mils: Int): Float = MilConverter.milToDegrees(mils)

        /**
         * Opening angle of the heading cone drawn around the location marker; the less
         * accurate the compass, the wider the cone.
         */
        enum class AccuracyArc(private val degrees: Float) {
            HIGH(30f),
            MEDIUM(60f),
            LOW(90f),
            UNRELIABLE(120f);

            fun sweepAngle(): Float = degrees
        }

        /**
         * @param sensorAccuracy accuracy of the orientation sensor (`SensorManager.SENSOR_STATUS_*`).
         */
        fun accuracyArc(sensorAccuracy: Int): AccuracyArc = when (sensorAccuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> AccuracyArc.HIGH
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> AccuracyArc.MEDIUM
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> AccuracyArc.LOW
            else -> AccuracyArc.UNRELIABLE
        }
    }
}
