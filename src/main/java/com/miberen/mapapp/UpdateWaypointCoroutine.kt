/*
 * Writes the waypoint's autostop setting through the activity's wpMan on the IO dispatcher,
 * suspending the caller until the update returns.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateWaypointCoroutine(
    private val activity: WaypointDetailsActivity,
    private val wp: WayPoint
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            activity.wpMan.updateAutostop(wp)
        }
    }
}
