package com.miberen.mapapp.actionmodes

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import app.db.WayPointRepository

/**
 * Loads the way points with the given ids together with their bounding box.
 */
internal suspend fun loadWayPointBounds(
    wpRepo: WayPointRepository,
    wayPointIds: LongArray
): Pair<ArrayList<WayPoint>, BBox84>? {
    // Only a null list gives null; any other list, even an empty one, is paired with its box.
    wpRepo.getWayPointsByIds(wayPointIds)?.let { wayPoints ->
        return wayPoints to BBox84.fromPoints(wayPoints)
    }
    return null
}
