/*
 * Suspending task that fetches the waypoints with the given ids from the activity's repository. It
 * yields a new empty list when the repository returns null.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope

class ArrayQueryCoroutine(
    private val activity: TileMapActivity,
    private val ids: LongArray
) : suspend (CoroutineScope) -> List<WayPoint> {
    override suspend fun invoke(scope: CoroutineScope): List<WayPoint> {
        return activity.wayPointRepository.getWayPointsByIds(ids) ?: arrayListOf()
    }

}
