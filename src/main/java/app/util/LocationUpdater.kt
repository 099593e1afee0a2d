package app.util

import android.hardware.SensorManager

/**
 * Helpers for showing location/orientation updates on the map.
 */
object LocationUpdater {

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
