package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine for fetching a route based on the given parameters.
 */
internal class FetchRouteCoroutine(
    private val fragment: RouteListFragment,
    private val routeId: Long?,
    private val keepMarkers: Boolean
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        // A null routeId is passed to copyRoute as -1, and its result is returned as is.
        return fragment.routeMan.copyRoute(routeId ?: -1L, keepMarkers)
    }
}
