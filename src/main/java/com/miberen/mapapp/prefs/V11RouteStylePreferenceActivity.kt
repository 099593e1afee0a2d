/*
 * Shows a live map preview of point-to-point route styling. onCreate stores an optional route id.
 * Once the map is ready, zoomToRoute takes the P2P_ROUTE overlay from the preview's overlay
 * manager and loads the chosen route into it off the main thread. With no id it loads the route of
 * itemType 0 that has the highest _id. The map then zooms to the bounds that loadRoutes returns,
 * or shows a two-point placeholder line when nothing was loaded. Preference changes only redraw
 * the preview, and no values are passed to the overlay here.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import app.db.RouteDatabase
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.P2PRouteOverlay
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V11RouteStylePreferenceActivity : MapPreferenceActivity(ResourceIdTable.activityRouteStylePrefs) {

    private lateinit var fragment: V11RouteStylePreferenceFragment

    /**
     * -1 means no route was passed in, which makes zoomToRoute fall back to the database query.
     */
    private var routeId: Long = -1

    /**
     * Stays null when the overlay manager returns no P2P route overlay; then no route is loaded
     * and the placeholder branch runs.
     */
    private var routeLayer: P2PRouteOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragment = supportFragmentManager.findFragmentById(ResourceIds.routeStylePrefsFragment) as V11RouteStylePreferenceFragment


        routeId = intent.getLongExtra("routeId", routeId)

    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Each listed key only triggers a redraw of the preview.
        when (key) {
            "pref_route_style_line_width_int" -> mapPreviewFragment.refreshMap()
            "pref_route_style_show_start_icon" -> mapPreviewFragment.refreshMap()
            "pref_route_style_show_end_icon" -> mapPreviewFragment.refreshMap()
        }
    }

    override fun onMapViewReady(map: TiledMapView) {
        zoomToRoute(mapPreviewFragment.getMapView())
    }

    private fun zoomToRoute(map: TiledMapView) {
        val db = RouteDatabase.getOrCreate(applicationContext)

        CoroutineScope(Dispatchers.Main).launch {
            routeLayer = mapPreviewFragment.overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.P2P_ROUTE) as P2PRouteOverlay?

            val bbox = withContext(Dispatchers.IO) {
                val route = if (routeId != -1L) {
                    db.getRoute(routeId)
                } else {
                    db.queryRoutes(selection = "itemType =?", selectionArgs = arrayOf("0"), orderBy = "_id DESC", limit = "1").firstOrNull()
                }

                // Null when no route is found or when routeLayer is null.
                val bb = route?.let { routeInfo ->
                    routeLayer?.loadRoutes(longArrayOf(routeInfo.id))
                }
                bb
            }

            if (bbox != null) {
                map.setDoDraw(true)
                mapPreviewFragment.zoomToBBox(bbox)
            } else {
                map.setDoDraw(true)
                map.refresh()

                (map as View).postDelayed({
                    // Runs 250 ms after the refresh. As an example, a box spanning 4 degrees of
                    // longitude and 2 of latitude puts both points 1 degree above the south edge
                    // and 1 degree in from each side.
                    val bb = map.getVisibleBoundingBox(com.miberen.mapapp.model.BBox84())

                    //Create 2 points in the middle of the map center given the current bounding box
                    val dx = bb.lonSpan / 4
                    val dy = bb.latSpan / 4
                    val p0 = AGeoPoint(bb.getSouth() + (2 * dy), bb.getWest() + dx)
                    val p1 = AGeoPoint(bb.getSouth() + (2 * dy), bb.getEast() - dx)

                    val tmpPts = arrayListOf(p0, p1)

                    // addRoute returns the bounds of the added line, and the map zooms only when
                    // these are non-null.
                    val bb84 = routeLayer?.addRoute(tmpPts)
                    bb84?.let {
                        mapPreviewFragment.zoomToBBox(it)
                    }
                    map.refresh()
                }, 250L)
            }

        }
    }

    companion object
}
