/*
 * Shows waypoint display preferences beside a live map preview that holds one sample waypoint.
 * When the preview map is ready, onMapViewReady takes the waypoint overlay from the preview's
 * overlay manager and places a sample waypoint at the map centre. Each later preference change
 * re-reads the label flags or the icon scale into that overlay. After any change, the preview is
 * refreshed. Until onMapViewReady has run, the overlay is null, so changes only refresh the map.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteStylePrefs
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.WayPoint
import app.map.layers.WayPointOverlay
import com.miberen.mapapp.R.string as Strings

class V11MapWaypointsPreferenceActivity : MapPreferenceActivity(ResourceIdTable.activity_map_waypoints_prefs) {

    /**
     * Found in onCreate by its layout id; used when the size preference changes, to refresh its
     * summary.
     */
    private lateinit var wpPreferenceFragment: V11MapWaypointsPreferenceFragment
    /**
     * Null until onMapViewReady, so every overlay update below is skipped before the map is ready.
     */
    private var waypointsOverlay: WayPointOverlay? = null

    /**
     * The sample waypoint, passed back to setFocusedWayPoint after each label change.
     */
    private var lastWayPoint: WayPoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wpPreferenceFragment = supportFragmentManager.findFragmentById(ResourceIds.fragPrefV2) as V11MapWaypointsPreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "wp.alt", "wp.bear", "wp.dist", "wp.coords" -> {
                waypointsOverlay?.let {
                    it.labelConfig.apply {
                        alt = prefs.getBoolean("wp.alt", true)
                        bearing = prefs.getBoolean("wp.bear", false)
                        distance = prefs.getBoolean("wp.dist", false)
                        coords = prefs.getBoolean("wp.coords", true)
                    }
                    it.setFocusedWayPoint(lastWayPoint)
                }
            }
            "wp.size_100" -> {
                waypointsOverlay?.let {
                    it.iconScale = RouteStylePrefs.getWaypointScale(prefs)
                }
                wpPreferenceFragment.updateSizeSummary()
            }
        }
        // Runs for every key, including keys neither branch handles.
        mapPreviewFragment.refreshMap()
    }

    override fun onMapViewReady(view: TiledMapView) {
        // Uses the preview fragment's map view rather than the parameter; if it returns null, no
        // waypoint is added.
        mapPreviewFragment.getMapView()?.let {
            // The sample waypoint is placed at the current centre of the preview map.
            val c = it.getMapCenter(com.miberen.mapapp.model.AGeoPoint())
            waypointsOverlay = mapPreviewFragment.getOverlayManager().getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT)
                    as WayPointOverlay?
            val wp = WayPoint(getString(Strings.waypoint), c.latitude, c.longitude, System.currentTimeMillis())
            // Fixed sample altitude of 123 for the preview.
            wp.altitude = 123f
            waypointsOverlay?.addWayPoint(wp)
            lastWayPoint = wp
            it.setDoDraw(true)
            it.refresh()
        }
    }
}
