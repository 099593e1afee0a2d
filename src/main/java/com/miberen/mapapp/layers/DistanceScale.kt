package com.miberen.mapapp.layers

import android.content.Context
import app.util.Measure
import app.util.UnitFormatter
import java.text.DecimalFormat

/**
 * Model-class for the scale-bar.
 */
class DistanceScale(meters: Double, type: DistanceUnit) {

    enum class DistanceUnit {
        Meters, Foot, Miles
    }

    private val formatter = Measure()

    private val decimalFormat = DecimalFormat("##0.##")

    companion object

    /**
     * Despite the name, this holds the size of one pixel in the current unit. setDistance divides
     * meters by 0.3048 for feet and by 1609.344 for miles.
     */
    var distanceMeters = meters
        private set

    private var unit: DistanceUnit = type

    /**
     * This runs before scaleSteps is initialised, so setDistance must not read scaleSteps.
     */
    init {
        setDistance(meters, type)
    }

    /**
     * Must stay ascending: findScaleStep returns the step just before the first one that is too
     * long.
     */
    private val scaleSteps = intArrayOf(
            1, 2, 5, 10, 20, 25, 30, 50, 60, 75, 80, 100, 250, 500, 750, 1000, 2000, 2500, 5000, 7500, 10000, 20000, 50000, 100000, 200000,
            500000, 1000000, 2000000, 5000000, 10000000, 100000000)

    /**
     * Find the scale step that fits the desired bar length.
     *
     * @param scaleLenPx Desired length of the bar in pixels.
     * @return The step preceding the first step that is longer than [scaleLenPx] pixels, or -1 if there is none.
     */
    fun findScaleStep(scaleLenPx: Int): Int {
        val steps = scaleSteps.size
        // Starts at 1 so that i - 1 is valid. Example: 10 units per pixel and 100 px gives step >
        // 1000, first met by 2000, so 1000 is returned. If no step is long enough, the result is
        // -1.
        for (i in 1 until steps) {
            if (scaleSteps[i] / distanceMeters > scaleLenPx)
                return scaleSteps[i - 1]
        }
        return -1
    }

    /**
     * Format the value of the distance.
     *
     * @param ctx Context
     * @param step Step value in the current unit.
     */
    fun formatDistance(ctx: Context, step: Int): String {
        return when (unit) {
            DistanceUnit.Meters -> UnitFormatter.formatDistanceWithUnits(step.toDouble(), true, formatter).formatWithValue(ctx)
            DistanceUnit.Foot -> formatter.withValue(Measure.MeasureUnit.FOOT, decimalFormat.format(step)).formatWithValue(ctx)
            DistanceUnit.Miles -> formatter.withValue(Measure.MeasureUnit.MILE, decimalFormat.format(step)).formatWithValue(ctx)
        }
    }

    fun setDistance(meters: Double, type: DistanceUnit): DistanceScale {
        when (type) {
            DistanceUnit.Meters -> {
                distanceMeters = meters
                unit = DistanceUnit.Meters
            }
            DistanceUnit.Foot -> {
                unit = DistanceUnit.Foot
                distanceMeters = meters / 0.3048 // to feet
            }
            DistanceUnit.Miles -> {
                // Below 12 m per pixel a miles request falls back to feet, so unit can differ from
                // type. Example: 10 m → about 32.8 ft per pixel.
                if (meters < 12) {
                    unit = DistanceUnit.Foot
                    distanceMeters = meters / 0.3048
                } else {
                    unit = DistanceUnit.Miles
                    distanceMeters = meters / 1609.344
                }
            }
        }

        return this
    }
}
