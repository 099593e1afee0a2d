/*
 * Orders named items by name regardless of case. compare delegates to compareWaypoints, which
 * calls compareTo with ignoreCase true, so "alpha" and "Alpha" compare equal.
 */
package app.util

import com.miberen.mapapp.model.NamedItem

/**
 * Comparator for waypoints, comparing their names ignoring case.
 */
internal class WaypointNameComparator : Comparator<NamedItem> {
    override fun compare(wp1: NamedItem, wp2: NamedItem): Int {
        return compareWaypoints(wp1, wp2)
    }

    fun compareWaypoints(wp1: NamedItem, wp2: NamedItem): Int {
        val wp1Name = wp1.getName()
        val wp2Name = wp2.getName()
        return wp1Name.compareTo(wp2Name, true)
    }
}
