/*
 * Suspending task that returns the pinned waypoints from the activity's repository unchanged, with
 * no filtering.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope

class ListLoadCoroutine(
    private val activity: TileMapActivity
) : suspend (CoroutineScope) -> List<WayPoint> {
    override suspend fun invoke(scope: CoroutineScope): List<WayPoint> {
        return activity.wayPointRepository.getPinnedWayPoints()
    }
}
