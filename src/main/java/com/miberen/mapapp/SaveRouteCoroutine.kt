/*
 * Writes a new name and description for the fragment's current route, then reads the route back so
 * the caller gets the stored values.
 */
package com.miberen.mapapp

import android.content.ContentValues
import app.route.RouteInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Persist a loaded route with modified name/description.
 */
internal class SaveRouteCoroutine(
    private val fragment: RouteDetailsFragment,
    private val values: Array<String>
) : suspend (CoroutineScope) -> RouteInfo? {

    override suspend fun invoke(scope: CoroutineScope): RouteInfo? {
        val cvLocal = ContentValues()
        // values needs at least two entries: index 0 is the name and index 1 the description.
        cvLocal.put("name", values[0])
        cvLocal.put("desc", values[1])
        fragment.routeMan.updateRouteValues(fragment.routeId, cvLocal)
        return fragment.routeMan.getRoute(fragment.routeId)
    }
}
