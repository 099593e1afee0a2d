/*
 * Reads an elevation profile by the result's id on the IO dispatcher, then hands it to the
 * fragment and refreshes the activity's options menu back on the calling context.
 */
package com.miberen.mapapp

import app.db.ElevationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the route data and apply them to the actual [RouteDetailsFragment] UI.
 */
internal class RouteLoadCoroutine(
    private val fragment: RouteDetailsFragment,
    private val routeMan: ElevationStore,
    private val result: ElevationStore.ElevationResult
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val route = withContext(Dispatchers.IO) {
            routeMan.loadProfile(result.id)
        }
        // A null profile leaves both the fragment and the menu untouched.
        route?.also {
            fragment.applyElevationData(it)
            fragment.activity?.invalidateOptionsMenu()
        }
    }
}
