/*
 * onCreate builds the base map layer from the id saved under map.layer.id and reads the track id;
 * if either is missing, it shows a toast and finishes. On first creation, when the view model has
 * no layer yet, it creates the track line layer and starts loadMap, so a recreated activity reuses
 * what was loaded. The content stacks the map above a row of chips, one per ScaleMode. Picking a
 * chip stores the mode and calls refresh. drawTrack's update step puts the generalized points into
 * pointsLayer and redraws the map.
 */
package com.miberen.mapapp.jpc

import android.os.Bundle
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.preference.PreferenceManager
import app.map.tile.Projection
import app.route.GeoPoint
import app.theme.MapAppTheme as mapAppTheme
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteStylePrefs
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.layers.TrackLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager

/**
 * Generalize a stored track (extra `trackId`): the track over the map with its points, a choice of tolerance
 * ([ScaleBarViewModel.ScaleMode]) that simplifies it, and the point count and length of the result.
 * The track details menu opens it.
 */
class GeneralizeTrackActivity : ComponentActivity(), TileMapViewCallback {

    /**
     * Kept across configuration changes, which is why onCreate checks its layer before loading.
     */
    val viewModel: ScaleBarViewModel by viewModels()

    /**
     * Created on first use and owned by the activity; every map view made by drawTrack adds this
     * same layer.
     */
    private val pointsLayer by lazy { TrackLayer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val layer = DbLayerManager.getInstance(this)
            .createTiledMapLayer(this, ILayerManager.LayerId(prefs.getLong("map.layer.id", -1)), true)
        val trackId = intent.getLongExtra("trackId", -1L)
        // Both a map layer and a track id are required; the return keeps setContent from running
        // on a finishing activity.
        if (layer == null || trackId == -1L) {
            Toast.makeText(this, R.string.generalize_no_track, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // A non-null layer means the view model survived recreation, so the track is not loaded
        // again.
        if (viewModel.layer == null) {
            val color = MapOverlayManager.trackColor(prefs, this, 0)
            viewModel.layer = TrackLayer2(applicationContext, WaypointIconFactory.TrackIconType.TrackStart,
                WaypointIconFactory.TrackIconType.TrackEnd, color, RouteStylePrefs.getTrackLineWidth(this, prefs))
            viewModel.loadMap(this, trackId)
        }
        setContent {
            mapAppTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the map all the height the chip row leaves.
                    Box(modifier = Modifier.weight(1f)) { TrackSurfaceContent(this@GeneralizeTrackActivity, layer)() }
                    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Setting the mode alone does not recompute the points, so refresh is
                        // called right after it.
                        ScaleBarViewModel.ScaleMode.entries.forEach { mode ->
                            FilterChip(
                                selected = viewModel.scaleMode.value == mode,
                                onClick = { viewModel.scaleMode.value = mode; viewModel.refresh() },
                                label = { Text(mode.describe(this@GeneralizeTrackActivity)) }
                            )
                        }
                    }
                }
            }
        }
    }

    /** The map at [zoom] over the track's centre, with the track line and the [generalizedPoints] as dots. */
    @Composable
    fun drawTrack(layer: TiledMapLayer, activity: GeneralizeTrackActivity, originalPoints: List<GeoPoint>, generalizedPoints: List<GeoPoint>, zoom: Int) {
        // The factory runs once per view and centres on the view model's position if one is set,
        // else on the first original point, where an empty list throws. The update step only
        // replaces the dots and redraws, so the map keeps its position and zoom.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
            val center = viewModel.positionState.value?.first
            val lat = center?.latitude ?: originalPoints.first().latitude
            val lon = center?.longitude ?: originalPoints.first().longitude
            ScreenTileMapView2(ctx).also { v ->
                v.init(ctx, AppHelper.getBaseCacheDir(ctx), layer, activity, lat, lon, zoom)
                // The view model's track line layer is added before pointsLayer.
                viewModel.layer?.let { v.addLayer(it) }
                v.addLayer(pointsLayer)
            }
        }, update = { v ->
            pointsLayer.setPoints(generalizedPoints)
            v.refresh()
        })
    }

    /** The screen's title: the track's point count and the generalized one. */
    @Composable
    fun summaryHeader() {
        // Draws nothing until the view model's state holds data.
        val data = viewModel.state.value?.first ?: return
        Text(
            getString(R.string.generalize_summary, data.originalPoints.size, data.generalizedPoints.size),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /** One line of the statistics box. */
    @Composable
    fun statRow(label: String, value: String) {
        // SpaceBetween puts the label at the start of the row and the value at its end.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label)
            Text(value)
        }
    }

    /**
     * The map here only displays: these callbacks report events as not consumed and ignore the
     * rest.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    override fun onDoubleTap(e: MotionEvent): Boolean = false

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onOverzoom(overzoomFactor: Float) {}

    override fun onHeadingChanged(heading: Float) {}

    override fun onScroll(x: Float, y: Float): Boolean = false

    override fun onLongPress(event: MotionEvent) {}

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onMapViewReady(view: TiledMapView) {}
}
