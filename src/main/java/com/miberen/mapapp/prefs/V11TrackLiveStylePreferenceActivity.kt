/*
 * Shows a map preview for the live track style settings. It draws either the newest stored track
 * or a short placeholder line on the live-track overlay. When the map view is ready,
 * loadTrackOverlay starts a Main-thread coroutine that finds the overlay, loads the track on the
 * IO dispatcher, then sets the points, enables drawing and zooms. Changes to the start icon or
 * line width preferences refresh the preview map, and other keys are ignored.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import app.db.TrackDatabase
import com.miberen.mapapp.LiveTrackOverlay
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V11TrackLiveStylePreferenceActivity: MapPreferenceActivity(ResourceIdTable.layoutLiveTrackStylePrefs) {

    private var trackOverlay: LiveTrackOverlay? = null
    private lateinit var trackFragment: V11TrackLiveStylePreferenceFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackFragment = supportFragmentManager.findFragmentById(ResourceIds.liveTrackStylePrefsFragment) as V11TrackLiveStylePreferenceFragment
    }

    private fun loadTrackOverlay(map: TiledMapView) {
        val trackDb = TrackDatabase.getOrCreate(applicationContext)

        CoroutineScope(Dispatchers.Main).launch {
            val overlayManager = getMapPreviewFragment().overlayManager
            // The as? cast leaves trackOverlay null when the overlay is missing or of another
            // type, and every later setTrackPoints call is then skipped.
            trackOverlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.LIVE_TRACK) as? LiveTrackOverlay
            val track = withContext(Dispatchers.IO) {
                // try to load the last track added
                val trackInfo = trackDb.queryTrackInfos("itemType =?", arrayOf("0"), "_id DESC")

                if (trackInfo.isNotEmpty()) trackDb.getTrack(trackInfo.first().id) else null
            }

            if (track != null && track.hasSegments()) {
                val trackId = track.getTrackInfo()?.id ?: -1L
                // check if there is a bb in the db
                var fastDrawInfo = trackDb.getTrackSegments(trackId)
                if (fastDrawInfo == null) {
                    if (trackDb.updateFastDraw(trackId)) {
                        fastDrawInfo = trackDb.getTrackSegments(trackId)
                    }
                }
                // if there still is no BBox, we must calc it manually
                val bbox = fastDrawInfo?.bounds ?: track.getBoundingBox()

                val trkSegments = track.getSegments()
                // Only the first segment goes to the overlay. A null point list leaves the overlay
                // as it is, while drawing and zooming still go ahead.
                val pts = trkSegments.first().getPoints()
                pts?.let { points ->
                    trackOverlay?.setTrackPoints(points.map {
                        it.getGeoPoint()
                    })
                }

                map.setDoDraw(true)
                bbox?.let {
                    getMapPreviewFragment().zoomToBBox(bbox)
                }

                map.refresh()
            } else {
                map.setDoDraw(true)
                map.refresh()
                (map as View).postDelayed({
                    // The placeholder is a line at mid latitude that covers the middle half of the
                    // visible width. For a view spanning lon 0–8 and lat 0–4, the points are (lat
                    // 2, lon 2) and (lat 2, lon 6).
                    val bb = map.getVisibleBoundingBox(com.miberen.mapapp.model.BBox84())
                    val spanLonQ = bb.lonSpan / 4.0
                    val spanLatQ = bb.latSpan / 4.0
                    // create the "fake" track near the center of the map
                    val pts = arrayOf(
                        AGeoPoint(bb.getSouth() + 2 * spanLatQ, bb.getWest() + spanLonQ),
                        AGeoPoint(bb.getSouth() + 2 * spanLatQ, bb.getEast() - spanLonQ)
                    )
                    trackOverlay?.setTrackPoints(pts.toList())
                    map.refresh()
                }, 250)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The color key is not listed, because color changes reach the preview through the
        // fragment's onColorSelected.
        when (key) {
            "pref_live_track_style_show_start_icon",
            "pref_live_track_style_line_width_int" -> getMapPreviewFragment().refreshMap()
            else -> return
        }
    }

    override fun onMapViewReady(map: TiledMapView) {
        loadTrackOverlay(getMapPreviewFragment().mapView)
    }

}
