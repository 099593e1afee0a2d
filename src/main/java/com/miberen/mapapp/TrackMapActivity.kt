/*
 * Opens a full-screen map with the layer, centre and zoom given in the intent, then loads one
 * track on the IO dispatcher and draws it on top as a TrackLayer2 overlay. The map view is built
 * and shown synchronously in onCreate, and the track arrives later in the coroutine, which adds
 * the overlay and refreshes the view.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import app.db.TrackDatabase
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A track (extra `item_id`; `item_type` 2 with `segment` for one segment) on a full-screen map: the layer `layer_id`,
 * centre `map_center` and `zoom` of the track details' map.
 */
class TrackMapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Without a layer_id extra, the layer id stored under map.layer.id is used, or -1 when
        // that preference is absent too.
        val layer = DbLayerManager.getInstance(this).createTiledMapLayer(this,
            ILayerManager.LayerId(intent.getLongExtra("layer_id", prefs.getLong("map.layer.id", -1))), true)
        // A missing centre falls back to a default AGeoPoint, and a missing zoom to 12.
        val center = IntentCompat.getParcelableExtra(intent, "map_center", AGeoPoint::class.java) ?: AGeoPoint()
        val mapView = ScreenTileMapView2(this).apply {
            init(this@TrackMapActivity, AppHelper.getBaseCacheDir(this@TrackMapActivity), layer,
                com.miberen.mapapp.shapes.MapViewInitCallback(), center.getLatitude(), center.getLongitude(), intent.getIntExtra("zoom", 12))
        }
        setContentView(mapView)
        val trackId = intent.getLongExtra("item_id", -1L)
        // Only item_type 2 selects a single segment, and every other type passes -1 to getTrack.
        val segment = if (intent.getIntExtra("item_type", 1) == 2) intent.getIntExtra("segment", -1) else -1
        lifecycleScope.launch {
            val track = withContext(Dispatchers.IO) { TrackDatabase.getOrCreate(this@TrackMapActivity).getTrack(trackId, segment) }
            val overlay = TrackLayer2(applicationContext, WaypointIconFactory.TrackIconType.TrackStart,
                WaypointIconFactory.TrackIconType.TrackEnd, MapOverlayManager.trackColor(prefs, this@TrackMapActivity, 0),
                RouteStylePrefs.getTrackLineWidth(this@TrackMapActivity, prefs))
            // The overlay and the track both take their colour from trackColor with index 0.
            overlay.addTrack(track, MapOverlayManager.trackColor(prefs, this@TrackMapActivity, 0))
            // Moving the overlay to the top places it above the tile layer, and refresh redraws
            // the map with it.
            mapView.moveLayerToTop(overlay)
            mapView.refresh()
        }
    }
}
