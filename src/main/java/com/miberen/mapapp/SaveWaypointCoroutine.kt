/*
 * Saves the waypoint's pinned state through wpMan on the IO dispatcher, then, back on the calling
 * context, passes the same waypoint to RouteCache.updateWayPointPinState.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveWaypointCoroutine(
    private val wp: WayPoint,
    private val activity: WaypointDetailsActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            activity.wpMan.updatePinned(wp)
        }

        RouteCache.updateWayPointPinState(wp)
    }
}
