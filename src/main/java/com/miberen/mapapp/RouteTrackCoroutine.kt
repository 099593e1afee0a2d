/*
 * Turns a list of points into a Route and copies the route info's turnCount into that route's
 * provider field.
 */
package com.miberen.mapapp

import app.route.Route
import app.route.RouteInfo
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a [Route] from the given points.
 */
internal class RouteTrackCoroutine(
    private val pointsList: ArrayList<AGeoPoint>,
    private val posInfo: RouteInfo
) : suspend (CoroutineScope) -> Route {

    override suspend fun invoke(scope: CoroutineScope): Route {
        return Route().fromPoints(pointsList).also {
            it.provider = posInfo.turnCount
        }
    }
}
