/*
 * Shows a live map preview of a navigation route while the user edits its color and line width.
 * onCreate reads an optional route id from the intent, and once the map view is ready zoomToRoute
 * loads that route off the main thread. With no id it loads the route of itemType 0 that has the
 * highest _id. The route is drawn through a RouteNavOverlay and the map zooms to its bounds; if no
 * route exists, a short placeholder line is drawn across the visible map. Color choices from the
 * fragment arrive through setRouteColor and width changes through onSharedPreferenceChanged, and
 * both update the same overlay and then redraw.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import app.db.RouteDatabase
import navigation.RouteNavOverlay
import navigation.RouteNavigator
import app.route.RouteInfo
import app.route.RouteResult
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings for routes.
 *
 */
class V11RouteNavigationStylePreferenceActivity : MapPreferenceActivity(ResourceIdTable.activityRouteNavStylePrefs) {

    private lateinit var fragment: V11RouteNavigationStylePreferenceFragment

    /**
     * Stays null until zoomToRoute runs, so color or width changes that arrive earlier only
     * refresh the preview.
     */
    private var overlay: RouteNavOverlay? = null

    /**
     * -1 means no route was passed in, which makes zoomToRoute fall back to the database query.
     */
    private var routeId: Long = -1

    /**
     * Called by the fragment after the user picks a color in the palette dialog.
     */
    fun setRouteColor(newColor: Int) {
        overlay?.setColor(newColor)
        mapPreviewFragment.refreshMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragment = supportFragmentManager.findFragmentById(ResourceIds.routeNavStylePrefsFragment) as V11RouteNavigationStylePreferenceFragment

        // Keeps -1 when the intent carries no "routeId" extra.
        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null) return
        val ctx = applicationContext
        when (key) {
            "pref_route_nav_style_line_width_int" -> {
                // The width is read through MapStyleDefaults from the changed preferences; no
                // other key changes the overlay here.
                MapStyleDefaults.getRouteNavLineWidth(ctx, sharedPreferences).let {
                    overlay?.setLineWidth(it)
                }
                mapPreviewFragment.refreshMap()
            }
        }
    }

    override fun onMapViewReady(map: TiledMapView) {
        zoomToRoute(mapPreviewFragment.getMapView())
    }

    private fun zoomToRoute(map: TiledMapView) {
        val ctx = applicationContext
        val db = RouteDatabase.getOrCreate(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            // Created before the IO block so that the navigable built there can be attached to it.
            overlay = RouteNavOverlay(ctx)

            val bbox = withContext(Dispatchers.IO) {
                val route = if (routeId != -1L) {
                    db.getRoute(routeId)
                } else {
                    db.queryRoutes(selection = "itemType =?", selectionArgs = arrayOf("0"), orderBy = "_id DESC", limit = "1").firstOrNull()
                }

                // Null when no route was found, which leads to the placeholder branch below.
                val navigable = route?.let { routeInfo ->
                    RouteNavigator.createNavigable(this@V11RouteNavigationStylePreferenceActivity, routeInfo, false)
                        .apply {
                            overlay?.let {
                                it.setRoute(this)
                                map.moveLayerToTop(it)
                            }
                        }
                }
                navigable?.bbox
            }

            if (bbox != null) {
                // Drawing is switched on in both branches before any zoom or refresh.
                map.setDoDraw(true)
                mapPreviewFragment.zoomToBBox(bbox)
            } else {
                map.setDoDraw(true)
                map.refresh()

                (map as View).postDelayed({
                    // Runs 250 ms after the refresh, and reads the visible box into a new BBox84.
                    val bb = map.getVisibleBoundingBox(BBox84())

                    //Create 2 points in the middle of the map center given the current bounding box
                    val dx = bb.lonSpan / 4
                    val dy = bb.latSpan / 4
                    // Example: a box spanning 4 degrees of longitude and 2 of latitude gives dx 1
                    // and dy 0.5, so both points lie 1 degree above the south edge, which is the
                    // vertical middle, and 1 degree in from the west and east edges.
                    val p0 = AGeoPoint(bb.getSouth() + (2 * dy), bb.getWest() + dx)
                    val p1 = AGeoPoint(bb.getSouth() + (2 * dy), bb.getEast() - dx)

                    val tmpGeoPoints = listOf(p0, p1)
                    val tmpBBox = BBox84.fromPoints(tmpGeoPoints)
                    // Placeholder route with id -1 and an empty name, which uses the two points
                    // for both point lists.
                    val tmpRoute = RouteResult(RouteInfo(-1, ""), tmpBBox, tmpGeoPoints, tmpGeoPoints)
                    val navigable = RouteNavigator.fromRouteResult(tmpRoute, false)
                    overlay?.let {
                        it.setRoute(navigable)
                        map.moveLayerToTop(it)
                    }
                    mapPreviewFragment.zoomToBBox(tmpBBox)

                    map.refresh()
                }, 250L)
            }

        }
    }

    companion object
}
