/*
 * Map action that applies loaded track data: it uses the box for zoom and centering, then rebuilds
 * the track overlay with this track in the track color and its segment data.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.R.color as ColorRes
import app.route.TrackData

/**
 * Update map-preview and overlay.
 */
class TrackOverlayUpdater internal constructor(
    private val data: Pair<BBox84?, TrackData?>,
    private val fragment: TileMapPreviewFragment,
    private val track: Track,
    private val context: Context
) : TileMapPreviewFragment.MapViewAction {

    override fun apply(mapView: TiledMapView) {
        // Drawing is paused while zoom, center and overlay change, and is turned back on at the
        // end.
        mapView.setDoDraw(false)
        data.first?.let { bbox ->
            mapView.isZoomLevelValid(mapView.getZoomLevelForBox(bbox) - 1)
            mapView.setMapCenter(bbox.getCenter())
        }

        val oM = fragment.overlayManager
        // The cast throws if the TRACK overlay is not a TrackLayer2.
        val overlay = oM.getOverlay(MapOverlayManager.OVERLAY_TYPES.TRACK) as TrackLayer2
        // Previous tracks are removed before this one is added.
        overlay.clearAll()

        overlay.addTrack(
            track, ContextCompat.getColor(context, ColorRes.trackColor),
            data.second
        )

        mapView.setDoDraw(true)
    }
}
