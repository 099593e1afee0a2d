package com.miberen.mapapp.views

import app.util.Measure
import com.miberen.mapapp.model.Orientation

/**
 * A view that follows the device's orientation and the course to a destination.
 * Each update is optional: a listener overrides only the ones it shows.
 */
interface CompassListener {

    /**
     * Sets the current orientation (azimuth in degrees, 0 = north, clockwise).
     */
    fun setOrientation(orientation: Orientation) {}

    /**
     * Sets the course in degrees to the destination.
     */
    fun setCourseToDestination(degrees: Float) {}

    /**
     * Sets the distance to the destination.
     */
    fun setDistanceLabel(dValue: Measure) {}

    /** Whether a destination is set (the data fields call it as BearingDisplay). */
    fun setHasDestination(hasDestination: Boolean) {}

    fun isOrientationLocked(): Boolean = false

    fun isSelfInvalidating(): Boolean = false
}
