package app.util

import android.location.Location
import app.route.DoublePoint

abstract class LocationFormatter : ValidationState(), PairFormatter {

    /**
     * Passes latitude first and longitude second to format.
     */
    open fun formatLocation(loc: Location): String = format(loc.latitude, loc.longitude)

    /**
     * Parses the given coordinate text into [latLon] (x = longitude, y = latitude).
     */
    abstract fun parseCoordinate(coordinate: String, latLon: DoublePoint)

    /**
     * Checks whether the given coordinate text can be parsed.
     */
    open fun isValid(coordinate: String?): Boolean = isValidInput(coordinate)

    /**
     * Basic check of the input (not empty), sets the error state.
     */
    protected fun isValidInput(coordinate: String?): Boolean = validate(coordinate)

    /**
     * Error codes share the state that isValidInput sets through validate.
     */
    protected fun setErrorCode(code: Int) {
        setState(code)
    }
}
