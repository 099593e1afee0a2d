/*
 * Shows a full-screen tile map with a range slider overlaid at the bottom. The map layer, centre
 * and zoom are restored from default shared preferences in onCreate. The map is a
 * ScreenTileMapView2 wrapped in AndroidView and initialised with this activity as its
 * TileMapViewCallback. Each callback here either returns false or has an empty body. The
 * RangeSlider is created with default settings, and its values are not read in this class.
 */
package com.miberen.mapapp.jpc

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.preference.PreferenceManager
import app.theme.MapAppTheme as mapAppTheme
import app.map.tile.Projection
import com.google.android.material.slider.RangeSlider
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint

class TrimTrackActivity : ComponentActivity(), TileMapViewCallback {

    @Composable
    private fun ScreenTileMapViewComposable(layer: TiledMapLayer?, callback: TileMapViewCallback, lat: Double, lon: Double, zoom: Int) {
        // The factory runs only when the AndroidView first enters composition, so lat, lon and
        // zoom set only the starting viewport; later recompositions with new values do not
        // re-initialise the view.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { context -> createScreenTileMapView(layer, callback, context, lat, lon, zoom) })
    }

    /**
     * Layer may be null and is passed through unchanged.
     */
    private fun createScreenTileMapView(layer: TiledMapLayer?, callback: TileMapViewCallback, context: Context, lat: Double, lon: Double, zoom: Int): ScreenTileMapView2 {
        val stmv = ScreenTileMapView2(context)

        // Passes the base cache directory from AppHelper together with the layer, callback and
        // start position.
        stmv.init(
            context,
            AppHelper.getBaseCacheDir(context),
            layer,
            callback,
            lat,
            lon,
            zoom
        )

        return stmv
    }


    @Composable
    private fun TrimSliderComposable() {
        // No modifier is given, so the slider measures itself; the spacer above pushes it to the
        // bottom of the column.
        AndroidView(
            factory = { context -> createTrimSlider(context) }
        )
    }

    /**
     * No value range or values are set here, so the slider keeps its default state.
     */
    private fun createTrimSlider(context: Context): RangeSlider {
        return RangeSlider(context)
    }

    /**
     * Returns false, so the activity does not report the tap as handled.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {

    }

    override fun onOverzoom(overzoomFactor: Float) {

    }

    override fun onHeadingChanged(heading: Float) {
        
    }

    override fun onScroll(x: Float, y: Float): Boolean {
        return false
    }

    override fun onLongPress(event: MotionEvent) {
        
    }

    override fun onProjectionChanged(newProjection: Projection) {
        
    }

    fun onMapTouchEvent(e: MotionEvent): Boolean {
        return false
    }

    override fun onMapViewReady(view: TiledMapView) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layerManager = DbLayerManager.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // -1 is used when no layer id has been stored; the resulting layer can be null, and the
        // title falls back to "Trim Track" in that case.
        val layerId = prefs.getLong("map.layer.id", -1)
        val layer = layerManager.createTiledMapLayer(this, ILayerManager.LayerId(layerId), true)
        // Latitude and longitude are stored as E6 integers and converted by AGeoPoint.fromE6; zoom
        // defaults to 12 when unset.
        val lat = AGeoPoint.fromE6(prefs.getInt("map.lat", 0))
        val lon= AGeoPoint.fromE6(prefs.getInt("map.lon", 0))
        val zoom = prefs.getInt("map.zoom", 12)
        setContent {
            mapAppTheme {
                // Emitted before the Column, so the Column's text and slider are drawn on top of
                // the map.
                ScreenTileMapViewComposable(layer, this, lat, lon, zoom)

                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // this@TrimTrackActivity is needed because inside the Column lambda, this
                    // refers to the ColumnScope rather than the activity.
                    val s = layer?.getLabel(this@TrimTrackActivity) ?: "Trim Track"
                    Text(s)
                    // Weight 1f takes all remaining height in the padded column, which places the
                    // slider at its bottom edge.
                    Spacer(modifier = Modifier.weight(1f))

                    TrimSliderComposable()
                }
            }
        }
    }
}
