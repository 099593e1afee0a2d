/*
 * Runs a LocationSearch for the query near the given location, limited to the map's visible
 * bounding box. The box is read from mapActivity when the task runs, not when it is built.
 */
package com.miberen.mapapp

import android.location.Location
import kotlinx.coroutines.CoroutineScope
import search.LocationSearch

class LocationSearchCoroutine(
    private val activity: TileMapActivity,
    private val query: String,
    private val mapActivity: TileMapActivity,
    private val location: Location,
) : suspend (CoroutineScope) -> TileMapActivity.PlaceViewParams {
    override suspend fun invoke(scope: CoroutineScope): TileMapActivity.PlaceViewParams {
        return LocationSearch().search(activity, query, mapActivity.getMapView().getVisibleBoundingBox(), location)
    }
}
