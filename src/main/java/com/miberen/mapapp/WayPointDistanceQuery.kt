/*
 * Queries way points with the given selection and, when the fragment knows a last location,
 * attaches distances from it. Both selection and selectionArgs must be non-null, or the !!
 * operators throw.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope

internal class WayPointDistanceQuery(
    private val fragment: WaypointListFragment,
    private val selection: String?,
    private val selectionArgs: Array<String>?,
) : suspend (CoroutineScope) -> ArrayList<WayPoint> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<WayPoint> {
        val wpMan = fragment.waypointManager
        val ret = wpMan.queryWayPoints(
            selection!!,
            selectionArgs!!,
            )
        val lastLocation = fragment.lastLocation
        if (lastLocation != null && ret.isNotEmpty()) {
            // store the distance to the last known location as "length" extra
            ret.filter { !it.isVisible() }.forEach {
                it.putExtra("length", lastLocation.distanceTo(it.getLocation()))
            }
        }
        return ret
    }
}
