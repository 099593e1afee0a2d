package com.miberen.mapapp

import app.route.RouteInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the route with the given id via the route manager.
 */
internal class RouteLengthCoroutine(
    private val fragment: RouteDetailsFragment,
    private val routeId: Long
) : suspend (CoroutineScope) -> RouteInfo? {

    /**
     * Only fetches the route info. The result may be null, and callers must handle that.
     */
    override suspend fun invoke(scope: CoroutineScope): RouteInfo? {
        return fragment.routeMan.getRoute(routeId)
    }
}
