/*
 * Loads a route's points through the fragment's route manager and returns their bounding box,
 * leaving the points on the fragment for later steps.
 */
package com.miberen.mapapp

import app.route.RouteInfo
import com.miberen.mapapp.model.BBox84
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the points of the route identified by the [routeId] and returns their bounds.
 */
internal class RouteBoundsCoroutine(
    private val fragment: RouteDetailsFragment,
    private val routeId: Long,
    private val routeInfo: RouteInfo,
    private val approxGeoPoints: AtomicReference<Int?>
) : suspend (CoroutineScope) -> BBox84 {

    override suspend fun invoke(scope: CoroutineScope): BBox84 {
        val points = fragment.routeMan.getRoutePoints(routeId)
        // Kept on the fragment so RouteOverlayCoroutine can later read routePoints and
        // overridePoints.
        fragment.routePoints = points

        if (routeInfo.navigable) {
            fragment.overridePoints = fragment.routeMan.getContourPoints(routeId)
        }
        if (routeInfo.reversed) {
            approxGeoPoints.set(fragment.routeMan.countInstructions(routeId).toInt())
        }

        // Missing points yield the world box.
        return if (points != null) BBox84.fromPoints(points) else BBox84.world()
    }
}
