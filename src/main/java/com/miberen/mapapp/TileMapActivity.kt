package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.route.GeoPoint
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.map.tile.Projection
import app.util.AppLog
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint

/**
 * The map screen: the on-screen map ([ScreenTileMapView2]) with toolbar, zoom buttons, scale bar, compass,
 * location button, navigation drawer and bottom-sheet container. The flavours' map activities extend
 * [MainMapActivity], which extends this class.
 *
 * The map keeps its centre ("map.lat"/"map.lon", E6), zoom ("map.zoom") and base layer ("map.layer.id",
 * "map.layer.uuid") across restarts; at first start it shows the flavour's first layer over its whole area.
 */
abstract class TileMapActivity : AppCompatActivity(), TileMapViewCallback, MapHost,
    TrackingServiceConnector.TrackingServiceListener, TrackingService.UpdateListener {

    val mainHandler = Handler(Looper.getMainLooper())

    val mPurchaseViewModel: PurchaseViewModel by viewModels()

    var adController: BaseAdProvider? = null
        private set

    lateinit var toolbar: Toolbar
        private set

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var drawerLayout: DrawerLayout
    private var baseLayerId: ILayerManager.LayerId? = null
    private var fitLayerArea: OutOfBoundsTileLayer? = null
    private lateinit var overlayManager: MapOverlayManager
    private var trackingConnector: TrackingServiceConnector? = null

    val layerManager: ILayerManager
        get() = getMapAppSpecificsProvider(this).getLayerManager(this)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tile_map)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        drawerLayout = findViewById(R.id.drawerLayout)
        mapView = findViewById(R.id.mapView)
        findViewById<View>(R.id.zoomIn).setOnClickListener { mapView.zoomIn() }
        findViewById<View>(R.id.zoomOut).setOnClickListener { mapView.zoomOut() }
        findViewById<View>(R.id.locationButton).setOnClickListener { showLastKnownLocation() }
        findViewById<View>(R.id.layersButton).setOnClickListener { showLayerPicker() }
        toolbar.setNavigationOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        if (supportFragmentManager.findFragmentById(R.id.navigationDrawer) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.navigationDrawer, NavigationDrawerFragment()).commit()
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val layer = loadBaseLayer()
        var zoom = prefs.getInt("map.zoom", -1)
        var center = AGeoPoint(AGeoPoint.fromE6(prefs.getInt("map.lat", 0)), AGeoPoint.fromE6(prefs.getInt("map.lon", 0)))
        if (zoom < 0) {
            // first start: the whole area of the base layer, fitted once the view has its size
            fitLayerArea = layer as? OutOfBoundsTileLayer
            fitLayerArea?.let { center = it.getBoundingBox().getCenter() }
            zoom = layer?.minZoomLevel ?: 0
        }
        mapView.init(this, AppHelper.getBaseCacheDir(this), layer, this, center.latitude, center.longitude, zoom)
        overlayManager = MapOverlayManager(this, mapView)
        showScaleBar()
        onMainLayoutReady(findViewById(R.id.mainLayout))
        if (savedInstanceState == null) showRequestedItems(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showRequestedItems(intent)
    }

    /**
     * Shows what another screen asks the map for (the extra `com.miberen.view.what`): the waypoints `wps_ids`, the
     * tracks `trackIds`.
     */
    private fun showRequestedItems(intent: Intent) {
        when (intent.getStringExtra("com.miberen.view.what")) {
            "com.miberen.view.wpoints_ids" -> intent.getLongArrayExtra("wps_ids")?.let { ids ->
                lifecycleScope.launch {
                    val wps = withContext(Dispatchers.IO) { wayPointRepository.getWayPointsByIds(ids) } ?: return@launch
                    WayPointListCoroutine(this@TileMapActivity, wps).invoke(this)?.let { placeView(it) }
                }
            }

            "com.miberen.view.tracks" -> intent.getLongArrayExtra("trackIds")?.let { ids ->
                lifecycleScope.launch {
                    val tracks = withContext(Dispatchers.IO) { ids.toList().mapNotNull { trackDatabase.getTrack(it) } }
                    val overlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.TRACK) as TrackLayer2
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@TileMapActivity)
                    tracks.forEachIndexed { idx, t -> overlay.addTrack(t, MapOverlayManager.trackColor(prefs, this@TileMapActivity, idx)) }
                    val box = tracks.mapNotNull { it.getBoundingBox() }.reduceOrNull { a, b -> a.union(b); a }
                    if (box != null && intent.getBooleanExtra("centerMapOnTrack", true)) placeView(createPlaceViewParams(box, -1))
                    mapView.refresh()
                }
            }
        }
    }

    /** Where the map goes to show something: a centre and a zoom level (-1: keep the zoom). */
    class PlaceViewParams(val geoPoint: GeoPoint, val zoomLevel: Int)

    /** The centre of the box and the zoom that fits it, changed by [zoomOffset]. */
    fun createPlaceViewParams(bbox: BBox84, zoomOffset: Int) =
        PlaceViewParams(bbox.getCenter(), mapView.getZoomLevelForBox(bbox) + zoomOffset)

    private fun placeView(params: PlaceViewParams) {
        if (params.zoomLevel >= 0) mapView.setZoomLevel(params.zoomLevel)
        mapView.setMapCenter(params.geoPoint)
        mapView.refresh()
    }

    val wayPointRepository: WayPointRepository
        get() = WayPointRepository.getOrCreate(this)

    val trackDatabase: TrackDatabase
        get() = TrackDatabase.getOrCreate(this)

    val orCreateMapoverlayManager: MapOverlayManager
        get() = overlayManager

    /**
     * The base layer saved by the user, else the flavour's first layer.
     */
    private fun loadBaseLayer(): TiledMapLayer? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lm = layerManager
        val saved = ILayerManager.LayerId.fromLongAndUuid(prefs.getLong("map.layer.id", -1L), prefs.getString("map.layer.uuid", null))
        val layerId = if (lm.hasLayer(saved)) saved else lm.getLayerInfos(null, null).firstOrNull()?.let { ILayerManager.LayerId.fromLayerInfo(it) }
        baseLayerId = layerId
        // also the layer the map starts with is kept: other screens show the map's base layer
        if (layerId != null && layerId != saved) {
            prefs.edit().putLong("map.layer.id", layerId.longId).putString("map.layer.uuid", layerId.uuid?.toString()).apply()
        }
        return layerId?.let { lm.getTiledMapLayer(this, it) }
    }

    /**
     * Show the given base layer and remember it.
     */
    fun setBaseLayer(layerId: ILayerManager.LayerId) {
        val layer = layerManager.getTiledMapLayer(this, layerId) ?: return
        baseLayerId = layerId
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putLong("map.layer.id", layerId.longId).putString("map.layer.uuid", layerId.uuid?.toString()).apply()
        mapView.setTiledMapLayer(layer)
        mapView.refresh()
    }

    fun getBaseLayerId(): ILayerManager.LayerId? = baseLayerId

    override fun onStart() {
        super.onStart()
        trackingConnector = TrackingServiceConnector(this, this)
    }

    override fun onStop() {
        getTrackingService()?.removeUpdateListener(this)
        trackingConnector?.unbind()
        trackingConnector = null
        super.onStop()
    }

    /** The bound tracking service, null until it is connected. */
    fun getTrackingService(): TrackingService.TrackingBinder? = trackingConnector?.boundService

    override fun onTrackingServiceConnected(service: TrackingService.TrackingBinder) {
        service.addUpdateListener(this)
        onTrackingUpdate(service, service.state, 0)
    }

    /** The service's state bits go to the overlays (live track, goto target, route point). */
    override fun onTrackingUpdate(binder: TrackingService.TrackingBinder, state: Int, changeDetail: Int) {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            overlayManager.onTrackingUpdate(binder, state, changeDetail)
            if (changeDetail == 0) invalidateOptionsMenu()
            mapView.refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        val center = mapView.getMapCenter()
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putInt("map.lat", AGeoPoint.toE6(center.latitude))
            .putInt("map.lon", AGeoPoint.toE6(center.longitude))
            .putInt("map.zoom", mapView.getZoomLevel())
            .apply()
    }

    override fun onDestroy() {
        adController?.detach(this)
        overlayManager.release()
        mapView.release()
        super.onDestroy()
    }

    private fun showLastKnownLocation() {
        val location = app.util.LastKnownLocator.getLastKnownLocation(this) ?: return
        mapView.setMapCenter(AGeoPoint.fromLocation(location))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data)
    }

    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLog.d("activity result $requestCode: $resultCode")
    }

    /**
     * Called once the main layout is set up and the map view initialised.
     */
    open fun onMainLayoutReady(main: RelativeLayout) {}

    /**
     * Result of a [app.dialogs.SelectionDialogFragment] opened from the map screen (none yet).
     */
    open fun onActionResult(actionCode: Int, selected: Int, returnData: Intent?) {}

    fun getMapAppSpecificsProvider(ctx: android.content.Context): LayerProvider = MapAppSpecificsProvider.get(ctx)

    /**
     * Show the ads of the free version in the main layout.
     */
    fun attachAdProvider(adProvider: BaseAdProvider) {
        adController = adProvider
        adProvider.attach(this)
    }

    fun getNavigationDrawerFragment(): NavigationDrawerFragment? =
        supportFragmentManager.findFragmentById(R.id.navigationDrawer) as? NavigationDrawerFragment

    fun getDrawerLayout(): DrawerLayout = drawerLayout

    override fun getMapView(): ScreenTileMapView2 = mapView

    fun showScaleBar() {
        getOverlayManager().getOverlay(MapOverlayManager.OVERLAY_TYPES.SCALEBAR)
    }

    fun hideScaleBar() {
        getOverlayManager().removeOverlay(MapOverlayManager.OVERLAY_TYPES.SCALEBAR)
    }

    /** The layer picker: base layers, tiled overlays and map overlays in tabs. */
    fun showLayerPicker() {
        if (supportFragmentManager.findFragmentByTag("layerToggle") == null) {
            MapLayerToggleTabsDialogFragment().show(supportFragmentManager, "layerToggle")
        }
    }

    // MapHost: this screen has one map view, so the view ids are not told apart

    override fun getMapView(viewId: Int): TiledMapView = mapView

    override fun getOverlayManager(viewId: Int): MapOverlayManager =
        overlayManager

    override fun getActiveTiledOverlayId(viewId: Int): Long = mapView.getTiledOverlay()?.layerId ?: -1L

    override fun getOverlayIdAt(idx: Int): Long = baseLayerId?.longId ?: -1L

    override fun isLayerVisible(li: DbLayerManager.LayerInfo, viewId: Int): Boolean =
        li.layerId == baseLayerId?.longId || li.layerId == getActiveTiledOverlayId(viewId)

    /**
     * Shows the picked layer: a base layer replaces the map's base layer, an overlay becomes its tiled overlay.
     */
    override fun addOverlayLayer(li: DbLayerManager.LayerInfo, viewId: Int): Boolean {
        val layerId = ILayerManager.LayerId.fromLayerInfo(li)
        if (!li.overlay) {
            setBaseLayer(layerId)
            return baseLayerId == layerId
        }
        val layer = layerManager.getTiledMapLayer(this, layerId) ?: return false
        mapView.setTiledOverlay(layer)
        return true
    }

    override fun setActiveOverlay(viewId: Int) {
        if (viewId == -1) mapView.setTiledOverlay(null)
    }

    override fun removeTiledOverlay(overlayId: Int) {
        mapView.setTiledOverlay(null)
    }

    override fun onDialogClosed(viewId: Int): Boolean = false

    fun updateMapView() {
        mapView.refresh()
    }

    fun setZoomLevel(zoom: Int) {
        mapView.setZoomLevel(zoom)
    }

    /** Caching map areas is a pro feature, for a layer on the map. */
    fun isMapCachingAllowed(): Boolean = mPurchaseViewModel.isProVersion() && mapView.tiledMapLayer != null

    /** [isMapCachingAllowed]; if not, tells the user that caching is a pro feature. */
    fun canCacheMaps(): Boolean {
        if (isMapCachingAllowed()) return true
        android.widget.Toast.makeText(this, R.string.cache_map_pro_only, android.widget.Toast.LENGTH_LONG).show()
        return false
    }

    // TileMapViewCallback

    override fun onMapViewReady(view: TiledMapView) {
        fitLayerArea?.let { mapView.setZoomLevel(mapView.getZoomLevelForBox(it.getBoundingBox())) }
        fitLayerArea = null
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
