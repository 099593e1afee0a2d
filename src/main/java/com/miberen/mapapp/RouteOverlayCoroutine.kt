/*
 * Builds a DistanceInterpolator over the fragment's contour points, or over its route points when
 * no contour was set, so it has to run after RouteBoundsCoroutine has filled them; with neither
 * set it returns null.
 */
package com.miberen.mapapp

import app.util.DistanceInterpolator
import kotlinx.coroutines.CoroutineScope

/**
 * Creates the [DistanceInterpolator] for the loaded route points.
 */
internal class RouteOverlayCoroutine(
    private val fragment: RouteDetailsFragment
) : suspend (CoroutineScope) -> DistanceInterpolator? {

    override suspend fun invoke(scope: CoroutineScope): DistanceInterpolator? {
        val points = fragment.overridePoints ?: fragment.routePoints
        return points?.let {
            DistanceInterpolator(ArrayList<app.route.GeoPoint>(it)).also { di -> di.interpolateAt(0.0, fragment.walkTrackerState) }
        }
    }
}
