/*
 * Shows a map preview for the track style settings and draws one track on the track layer in the
 * color for index 0. onCreate takes an optional track id from the intent. When the map view is
 * ready, drawTrackStyle loads that track, or else the newest stored one, on the IO dispatcher. It
 * then adds the track to the layer with its stored segment info and zooms to its bounds. With no
 * usable track, a two-point placeholder track is drawn instead. Changes to the start icon, end
 * icon or line width refresh the preview.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.db.TrackDatabase
import app.route.TrackPoint
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V11TrackStylePreferenceActivity : MapPreferenceActivity(ResourceIdTable.layoutTrackStylePrefs) {

    private var trackId: Long = -1
    private var styleOverlay: TrackLayer2? = null
    private lateinit var styleFragment: V11TrackStylePreferenceFragment

    /**
     * Index 0 uses the stored track color preference, falling back to the resource default. Other
     * indexes go to MapOverlayManager.trackColor with index % 4, so 5 maps to 1 and 4 maps back to
     * the preference color. Only 0 is passed in this file.
     */
    private fun colorForIndex(index: Int): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return when (index % 4) {
            0 -> prefs.getInt("pref_track_style_color", ContextCompat.getColor(this@V11TrackStylePreferenceActivity, ColorIds.trackDefaultColor))
            else -> MapOverlayManager.trackColor(prefs, this@V11TrackStylePreferenceActivity, index % 4)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            // Bundle.getLong returns 0 when the key is missing, so trackId stays -1 only when the
            // intent has no extras at all.
            trackId = extras.getLong("trackId")
        }

        styleFragment = supportFragmentManager.findFragmentById(ResourceIds.trackStylePrefsFragment) as V11TrackStylePreferenceFragment
    }

    private fun drawTrackStyle(map: TiledMapView) {
        val trackDb = TrackDatabase.getOrCreate(applicationContext)

        CoroutineScope(Dispatchers.Main).launch {
            val overlayManager = getMapPreviewFragment().overlayManager
            styleOverlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.TRACK) as TrackLayer2?

            val track = withContext(Dispatchers.IO) {
                // -1 means no id was given, so the row with itemType "0" and the highest _id is
                // loaded instead.
                if (trackId != -1L) {
                    trackDb.getTrack(trackId)
                } else {
                    // try to load the last track added
                    val trackInfo = trackDb.queryTrackInfos("itemType =?", arrayOf("0"), "_id DESC")

                    if (trackInfo.isNotEmpty()) trackDb.getTrack(trackInfo.first().id) else null
                }
            }

            if (track != null && track.hasSegments()) {
                val trackId = track.getTrackInfo()?.id ?: -1L
                // check if there is a bb in the db
                val fastDrawInfo = withContext(Dispatchers.IO) {
                    trackDb.getTrackSegments(trackId)
                        ?: if (trackDb.updateFastDraw(trackId)) trackDb.getTrackSegments(trackId) else null
                }
                // if there still is no BBox, we must calc it manually
                val bbox = fastDrawInfo?.bounds ?: track.getBoundingBox()

                map.setDoDraw(true)
                styleOverlay?.addTrack(track, colorForIndex(0), fastDrawInfo)

                if (bbox != null)
                    getMapPreviewFragment().zoomToBBox(bbox)

                map.refresh()
            } else {
                map.setDoDraw(true)
                map.refresh()
                (map as View).postDelayed({
                    // The placeholder covers the middle half of the visible width at mid latitude.
                    // It is computed 250 ms after drawing has been enabled and a refresh
                    // requested.
                    val bb = map.getVisibleBoundingBox(com.miberen.mapapp.model.BBox84())
                    val spanLonQ = bb.lonSpan / 4.0
                    val spanLatQ = bb.latSpan / 4.0

                    val fakeTrack = Track()
                    val ts = Track.TrackSegment()
                    ts.addPoint(TrackPoint(bb.getSouth() + 2 * spanLatQ, bb.getWest() + spanLonQ))
                    ts.addPoint(TrackPoint(bb.getSouth() + 2 * spanLatQ, bb.getEast() - spanLonQ))
                    fakeTrack.addSegment(ts)
                    // The placeholder track is added without segment info.
                    styleOverlay?.addTrack(fakeTrack, colorForIndex(0))

                    map.refresh()
                }, 250)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "pref_track_style_show_start_icon",
            "pref_track_style_show_end_icon",
            "pref_track_style_line_width_int" -> getMapPreviewFragment().refreshMap()
            else -> return
        }

    }

    override fun onMapViewReady(map: TiledMapView) {
        // Nothing is drawn if the preview fragment has no map view.
        val pv = getMapPreviewFragment().mapView
        pv?.let {
            drawTrackStyle(pv)
        }
    }

}
