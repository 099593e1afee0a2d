package com.miberen.mapapp

/**
 * Turns a property key of a feature collection (e.g. "land_use") into a legend label ("Land use").
 */
object KeyLocalizer {
    fun getLocalizedString(key: String): String =
        key.replace('_', ' ').trim().replaceFirstChar { it.uppercaseChar() }
}
