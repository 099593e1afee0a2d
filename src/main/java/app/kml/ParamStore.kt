/*
 * Keeps named values in separate maps per type, so the same key can hold a boolean, a string and a
 * double independently.
 */
package app.kml

import app.util.AppLog

/**
 * Simple parameter store.
 */
abstract class ParamStore {

    private val booleans = HashMap<String, Boolean>()
    private val strings = HashMap<String, String>()
    private val doubles = HashMap<String, Double>()
    private val objects = HashMap<String, Any?>()

    fun getDouble(key: String): Double {
        // Throws NullPointerException if no double was stored under the key; check containsDouble
        // first.
        return doubles[key]!!
    }

    fun containsDouble(key: String): Boolean {
        return doubles.containsKey(key)
    }

    fun putBoolean(key: String, value: Boolean) {
        booleans[key] = value
    }

    fun putDouble(key: String, value: Double) {
        doubles[key] = value
    }

    fun putParsedDouble(key: String, doubleValue: String) {
        try {
            // Text that is not a number is logged and ignored, leaving any earlier value for the
            // key in place.
            doubles[key] = doubleValue.toDouble()
        } catch (e: NumberFormatException) {
            AppLog.logErrorTagged(e)
        }
    }
}
