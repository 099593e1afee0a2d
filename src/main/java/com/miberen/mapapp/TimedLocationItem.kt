/*
 * Extends NamedItem with a time, an optional label and a location that can be set after
 * construction.
 */
package com.miberen.mapapp

import android.location.Location

import com.miberen.mapapp.model.NamedItem

/**
 * A [com.miberen.mapapp.model.NamedItem] w/ a timestamp.
 */
class TimedLocationItem(id: Long, name: String, val time: Long, var label: String? = null, visible: Boolean = false) :
    NamedItem(id, name, visible) {
    var location: Location? = null
}
