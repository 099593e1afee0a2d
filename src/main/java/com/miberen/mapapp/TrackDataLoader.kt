package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.BBox84
import app.db.RouteDatabase
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope

/**
 * Loads route-data (points) from DB.
 */
internal class TrackDataLoader(
    private val loadPoints: Boolean,
    private val context: Context,
    private val routeId: Long
) : suspend (CoroutineScope) -> Pair<ArrayList<AGeoPoint>?, BBox84?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<ArrayList<AGeoPoint>?, BBox84?> {
        val routePoints = if (loadPoints) {
            RouteDatabase.getOrCreate(context).getRoutePoints(routeId)
        } else null
        val bbox = routePoints?.let { BBox84.fromPoints(it) }
        return Pair(routePoints, bbox)
    }
}
