/*
 * Builds a route from the way points selected in a WaypointListFragment, stores it, and then opens
 * RouteListActivity. The lookup, path building and save all run on Dispatchers.IO. invoke starts
 * the activity only after withContext returns true, back on the caller's dispatcher.
 */
package com.miberen.mapapp

import android.content.Intent
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.model.BBox84
import app.db.RouteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.route.RouteInfo
import app.route.RouteResult

/**
 * Builds a route from the selected way points and opens the route list once it has been stored.
 */
internal class RouteListLauncher(
    private val fragment: WaypointListFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val routeFound = withContext(Dispatchers.IO) {
            val selectedWayPoints = fragment.selectedItems.filterIsInstance<com.miberen.mapapp.model.WayPoint>()
            val ctx = fragment.requireContext()
            val routeStore = RouteDatabase.getOrCreate(ctx)
            // The name comes from the first and last selected way points, so first() throws when
            // none are selected.
            val routeInfo = RouteInfo(
                "${selectedWayPoints.first().getName()} - ${selectedWayPoints.last().getName()}",
            )
            // If buildPath returns null, the let block is skipped and null == true yields false,
            // so nothing is saved or opened.
            PathBuilder().buildPath(selectedWayPoints.mapTo(ArrayList()) { it.getGeoPoint() })?.let { path ->
                routeStore.saveRoute(
                    RouteResult(
                        routeInfo,
                        BBox84.fromPoints(path),
                        path,
                    )
                )
                true
            } == true
        }
        if (routeFound) {
            fragment.startActivity(Intent(fragment.activity, RouteListActivity::class.java))
        }
    }
}
