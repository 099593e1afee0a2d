/*
 * Deletes the given waypoint by its id through the activity's wpMan when invoked as a suspend
 * function.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope

internal class DeleteWaypointAction(
    private val activity: WaypointDetailsActivity,
    private val wp: WayPoint
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.wpMan.deleteWayPoint(wp.id)
    }
}
