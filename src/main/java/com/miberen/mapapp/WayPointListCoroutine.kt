/*
 * Shows the given waypoints on the map's waypoint overlay together with the pinned waypoints, then
 * works out a view for the given list. The overlay is refreshed first. Only the given list, not
 * the pinned points, shapes the returned view parameters.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import app.map.layers.WayPointOverlay

class WayPointListCoroutine(
    private val activity: TileMapActivity,
    private val wayPoints: List<WayPoint>
) : suspend (CoroutineScope) -> TileMapActivity.PlaceViewParams? {
    override suspend fun invoke(scope: CoroutineScope): TileMapActivity.PlaceViewParams? {

        val pinnedWayPoints = activity.wayPointRepository.getPinnedWayPoints()

        // overlay 2 is the waypoint overlay
        activity.orCreateMapoverlayManager?.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT)?.let { ovl ->
            (ovl as WayPointOverlay).also {
                // The overlay is reset to the list and then pinned points are appended, so pinned
                // ones show even when the list is empty.
                it.replaceWayPoints(wayPoints)
                if (pinnedWayPoints.isNotEmpty()) {
                    it.addWayPoints(pinnedWayPoints)
                }
            }
        }

        return when {
            // A single waypoint centres on its own point at its stored zoom level.
            wayPoints.size == 1 -> {
                wayPoints[0].run {
                    getZoomLevel()
                    // take the zoom level from the loaded waypoint
                    TileMapActivity.PlaceViewParams(getGeoPoint(), getZoomLevel())
                }
            }

            wayPoints.size > 1 -> {
                // Several waypoints are framed by a bounding box built from all of them.
                val bbox = BBox84.fromPoints(wayPoints)
                activity.createPlaceViewParams(bbox, -1)
            }

            else -> {
                // An empty list returns null, though the overlay above was still refreshed.
                null
            }
        }
    }

}
