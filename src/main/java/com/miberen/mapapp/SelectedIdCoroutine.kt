/*
 * Deletes the waypoint with the given id. A null id makes the task return at once without touching
 * the repository.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

class SelectedIdCoroutine(
    private val activity: TileMapActivity,
    private val id: Long?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.wayPointRepository.deleteWayPoint(id ?: return)
    }

}
