/*
 * Runs the details loader on the IO dispatcher and, once it finishes, calls onWayPointLookupDone
 * in the caller's context. That callback therefore sees the name and description the loader set,
 * and an exception escaping the loader skips it.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import app.db.WayPointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Do the waypoint lookup in a background thread.
 */
class WayPointLookupCoroutine(
    private val point: WayPoint,
    private val activity: TileMapActivity,
    private val repository: WayPointRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO, WayPointDetailsLoader(activity, point, repository))
        TileMapActivity.onWayPointLookupDone(repository, activity, point)
    }
}
