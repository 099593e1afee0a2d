/*
 * Deletes the given way point ids through the fragment's waypointManager, then appends the same
 * ids, in array order, to RouteCache.primaryList.
 */
package com.miberen.mapapp

import com.miberen.mapapp.RouteCache as WayPointStore
import kotlinx.coroutines.CoroutineScope

internal class SelectedIdsUpdater(
    private val fragment: WaypointListFragment,
    private val ids: LongArray,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.waypointManager.deleteWayPointsByIds(ids)

        // Without this step, the ?.add calls below would skip every id while the list is null.
        if (WayPointStore.primaryList == null) {
            WayPointStore.primaryList = arrayListOf()
        }
        ids.forEach {
            WayPointStore.primaryList?.add(it)
        }
    }
}
