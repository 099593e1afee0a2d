package com.miberen.mapapp

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.enableEdgeToEdge
import app.map.tile.Projection
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Compares two map layers: the map shows a base layer with the compare layer drawn over it; the two lists
 * ([LayerListFragment3], mode 0 = base layer, mode 1 = compare layer of the same projection) pick them.
 * The layer manager's "Compare" menu item opens it; the map starts at the main map's place with its base layer.
 */
class CompareMapsActivity : AppCompatActivity(), TileMapViewCallback {

    private lateinit var mapView: ScreenTileMapView2

    private var fitArea: OutOfBoundsTileLayer? = null

    fun getMapView(): ScreenTileMapView2 = mapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_maps)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        mapView = findViewById(R.id.compareMapView)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lm = DbLayerManager.getInstance(this)
        val saved = ILayerManager.LayerId.fromLongAndUuid(prefs.getLong("map.layer.id", -1L), prefs.getString("map.layer.uuid", null))
        val layerId = if (lm.hasLayer(saved)) saved else lm.getLayerInfos(null, null).firstOrNull()?.let { ILayerManager.LayerId.fromLayerInfo(it) }
        val layer = layerId?.let { lm.getTiledMapLayer(this, it) }
        var zoom = prefs.getInt("map.zoom", -1)
        var center = AGeoPoint(AGeoPoint.fromE6(prefs.getInt("map.lat", 0)), AGeoPoint.fromE6(prefs.getInt("map.lon", 0)))
        if (zoom < 0) {
            // no saved place yet: the whole area of the base layer, fitted once the view has its size
            fitArea = layer as? OutOfBoundsTileLayer
            fitArea?.let { center = it.getBoundingBox().getCenter() }
            zoom = layer?.minZoomLevel ?: 0
        }
        mapView.init(this, AppHelper.getBaseCacheDir(this), layer, this, center.latitude, center.longitude, zoom)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.baseLayerList, LayerListFragment3().apply { arguments = Bundle().apply { putInt("mode", 0) } })
                .replace(R.id.compareLayerList, LayerListFragment3().apply { arguments = Bundle().apply { putInt("mode", 1) } })
                .commit()
        }
    }

    /** Shows the picked layer as the base layer; a compare layer of another projection is taken off. */
    fun showBaseLayer(li: DbLayerManager.LayerInfo) {
        val layer = DbLayerManager.getInstance(this).getTiledMapLayer(this, ILayerManager.LayerId.fromLayerInfo(li)) ?: return
        mapView.setTiledMapLayer(layer)
        if (mapView.tiledOverlay?.getSrid()?.let { it != layer.getSrid() } == true) mapView.setTiledOverlay(null)
        mapView.refresh()
    }

    /** Shows the picked layer over the base layer. */
    fun showCompareLayer(li: DbLayerManager.LayerInfo) {
        val layer = DbLayerManager.getInstance(this).getTiledMapLayer(this, ILayerManager.LayerId.fromLayerInfo(li)) ?: return
        mapView.setTiledOverlay(layer)
        mapView.refresh()
    }

    // TileMapViewCallback: this screen only shows the two layers

    override fun onMapViewReady(view: TiledMapView) {
        fitArea?.let { mapView.setZoomLevel(mapView.getZoomLevelForBox(it.getBoundingBox())) }
        fitArea = null
        view.refresh()
    }

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onScroll(x: Float, y: Float): Boolean = false

    override fun onLongPress(event: MotionEvent) {}

    override fun onDoubleTap(e: MotionEvent): Boolean = false

    override fun onHeadingChanged(heading: Float) {}

    override fun onOverzoom(overzoomFactor: Float) {}

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false
}
