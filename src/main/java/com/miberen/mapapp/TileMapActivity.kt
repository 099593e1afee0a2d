package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.BundleCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import app.db.SearchManager
import app.db.TrackDatabase
import app.map.layers.SearchResultsOverlay
import com.miberen.mapapp.search.SearchResult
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
    TrackingServiceConnector.TrackingServiceListener, TrackingService.UpdateListener,
    com.miberen.mapapp.dlg.ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback {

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
    private var mapActionController: MapActionController? = null
    private var pendingRoutePoints: List<AGeoPoint>? = null

    /** The app's location source (the drawn-feature sheet offers "Show location" when it is available). */
    val locationSource: app.location.LocationSource? by lazy { AppHelper.getLocationProviderInstance(this) }

    val layerManager: ILayerManager
        get() = getMapAppSpecificsProvider(this).getLayerManager(this)!!

    /** Settings the map's actions follow (the navigation panel's instructions, long press, coordinates). */
    private val prefsListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        if (key != null) getMapActionController().onPreferenceChanged(p, key)
    }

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
        // After a recreation the fragment manager has already restored these fragments; adding
        // them again would stack a second copy.
        if (supportFragmentManager.findFragmentById(R.id.navigationDrawer) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.navigationDrawer, NavigationDrawerFragment()).commit()
        }
        // the map legend in the right drawer (DrawerStateListener fills it when the drawer opens)
        if (supportFragmentManager.findFragmentById(R.id.drawerRight) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.drawerRight, MapLegendFragment()).commit()
        }
        if (supportFragmentManager.findFragmentById(R.id.map_status_container) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.map_status_container, MapStatusFragment()).commit()
        }
        drawerLayout.addDrawerListener(DrawerStateListener(androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.legend_drawer_open, R.string.legend_drawer_close), this))

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // The layer is loaded before init, which takes it, and before the first-start zoom, which
        // uses its minZoom.
        val layer = loadBaseLayer()
        var zoom = prefs.getInt("map.zoom", -1)
        var center = AGeoPoint(AGeoPoint.fromE6(prefs.getInt("map.lat", 0)), AGeoPoint.fromE6(prefs.getInt("map.lon", 0)))
        // A zoom below 0 means nothing was saved yet; the saved centre then defaults to 0,0 and is
        // replaced by the layer's centre when the layer has bounds.
        if (zoom < 0) {
            // first start: the whole area of the base layer, fitted once the view has its size
            fitLayerArea = layer as? OutOfBoundsTileLayer
            fitLayerArea?.let { center = it.getBoundingBox().getCenter() }
            zoom = layer?.minZoomLevel ?: 0
        }
        mapView.init(this, AppHelper.getBaseCacheDir(this), layer, this, center.latitude, center.longitude, zoom)
        overlayManager = MapOverlayManager(this, mapView, androidx.lifecycle.ViewModelProvider(this)[FeaturesViewModel::class.java])
        // the overlays shown before the screen was recreated (a rotation): tracks, routes, waypoints...
        savedInstanceState?.let { overlayManager.restoreOverlays(this, it) }
        val actions = getMapActionController()
        mapView.setOnTouchListener { _, e -> actions.handleMapTouchEvent(e) }
        // the action mode open before the recreation: add waypoint, trim box or route editor
        savedInstanceState?.let { actions.restoreState(it) }
        showScaleBar()
        onMainLayoutReady(findViewById(R.id.mainLayout))
        // After a recreation the intent was already handled and its overlays come back from the
        // saved state, so it is shown only on a fresh start; later intents arrive through
        // onNewIntent.
        if (savedInstanceState == null) showRequestedItems(intent)
        // the tutorial over the map on the first start (until its version was shown)
        if (savedInstanceState == null && intent.getBooleanExtra("frst.strt", false) &&
            prefs.getInt("pres.tut.version", 0) < TutorialFragment.version) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, TutorialFragment(), "tutorial").commit()
        }
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!getMapActionController().handleBackPressed()) {
                    // Disabled around the call so the dispatcher skips this callback and hands the
                    // press to the next one (or the default finish) instead of calling this one
                    // again, then re-enabled so the next press asks the controller again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showRequestedItems(intent)
    }

    /**
     * Shows what another screen asks the map for (the extra `com.miberen.view.what`): the waypoints `wps_ids`, the
     * tracks `trackIds`, the routes `routeIds`.
     */
    private fun showRequestedItems(intent: Intent) {
        when (intent.getStringExtra("com.miberen.view.what")) {
            "com.miberen.view.wpoints_ids" -> intent.getLongArrayExtra("wps_ids")?.let { ids ->
                lifecycleScope.launch {
                    // No waypoints found: nothing is placed.
                    val wps = withContext(Dispatchers.IO) { wayPointRepository.getWayPointsByIds(ids) } ?: return@launch
                    WayPointListCoroutine(this@TileMapActivity, wps).invoke(this)?.let { placeView(it) }
                }
            }

            // the search results list's "Show in map": the results as markers, the map on them
            "com.miberen.view.searchresults" -> intent.getParcelableArrayListExtra<SearchResult>("searchResults")?.let { results ->
                if (results.isEmpty()) return@let
                val overlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.COMPASS_OVERLAY) as SearchResultsOverlay
                overlay.setResults(results)
                overlay.setSelectedResult(results[0])
                // The box starts as the first result's point with zero size and grows over all
                // results; the list is known not to be empty here.
                val box = BBox84(results[0].latitude, results[0].longitude, results[0].latitude, results[0].longitude)
                results.forEach { box.extendTo(it.latitude, it.longitude) }
                // One hit: its point at zoom max(current, 12), e.g. 15 stays 15 and 8 becomes 12.
                // Several: the box's centre at one level below the zoom that just fits it, e.g. 14
                // gives 13.
                placeView(if (results.size == 1) PlaceViewParams(AGeoPoint(results[0].latitude, results[0].longitude), maxOf(mapView.getZoomLevel(), 12))
                    else createPlaceViewParams(box, -1))
                // one hit: its sheet (save as waypoint, go to, share)
                if (results.size == 1) getMapActionController().showSearchResult(results[0])
            }

            // go to coordinates (AddWaypointFromCoordinatesActivity): the map centred on the point
            "com.miberen.view.point" -> placeView(PlaceViewParams(AGeoPoint(intent.getDoubleExtra("lat", 0.0),
                intent.getDoubleExtra("lon", 0.0)), maxOf(mapView.getZoomLevel(), 12)))
            // the shape list's "Show": the shape on the map, the map on it
            "com.miberen.view.vector_ft" -> intent.getLongExtra("shapeId", -1L).takeIf { it != -1L }?.let { id ->
                shownShapeId = id
                // shownShapeId is set before loading so showShapes in onResume draws this shape
                // with the pinned ones.
                lifecycleScope.launch {
                    val fc = withContext(Dispatchers.IO) { com.miberen.mapapp.manager.ShapeStore.getInstance(this@TileMapActivity).loadFeatures(this@TileMapActivity, id) } ?: return@launch
                    placeView(createPlaceViewParams(fc.bounds, 0))
                    showShapes()
                }
            }

            // plan a route between the points (AppHelper.startRouteCalc) once the tracking service is bound
            "calc_route" -> {
                // Without extras the whole handler returns and any earlier pending points are
                // kept.
                pendingRoutePoints = BundleCompat.getParcelableArrayList(intent.extras ?: return, "agPoints", AGeoPoint::class.java)
                startPendingRoute()
            }

            "com.miberen.view.tracks" -> intent.getLongArrayExtra("trackIds")?.let { ids ->
                lifecycleScope.launch {
                    val tracks = withContext(Dispatchers.IO) { ids.toList().mapNotNull { trackDatabase.getTrack(it) } }
                    val overlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.TRACK) as TrackLayer2
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@TileMapActivity)
                    tracks.forEachIndexed { idx, t -> overlay.addTrack(t, MapOverlayManager.trackColor(prefs, this@TileMapActivity, idx)) }
                    // The first track box that is not null is returned after union with each of
                    // the others; tracks without a box are skipped, and with none at all the map
                    // is not moved.
                    val box = tracks.mapNotNull { it.getBoundingBox() }.reduceOrNull { a, b -> a.union(b); a }
                    if (box != null && intent.getBooleanExtra("centerMapOnTrack", true)) placeView(createPlaceViewParams(box, -1))
                    mapView.refresh()
                }
            }

            // a stored measurement (StoredMeasurementsFragment's Show): the measure mode with it
            "measurement" -> getMapActionController().startMeasure(intent.getLongExtra("measure_info_id", -1L))
            // the cached maps list's "View on map": the cached area `blkDlId` drawn on its layer, the map on it
            "com.miberen.cached_layer" -> com.miberen.mapapp.manager.BulkDownloadManager.getInstance(this)
                .getDownload(intent.getLongExtra("blkDlId", -1L))?.let { info ->
                    val layerId = ILayerManager.LayerId.parseUuid(info.layerUuid)?.let { ILayerManager.LayerId(it) } ?: ILayerManager.LayerId(info.tcId)
                    // The base layer switches only for a layer known as a base layer; an overlay
                    // or an unknown layer leaves it as it is.
                    if (layerManager.getTiledMapLayer(this, layerId)?.isTiledOverlay == false) setBaseLayer(layerId)
                    // Without an area only the layer switch takes place.
                    val box = info.bbox ?: return@let
                    (overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.SURFACE_OVERLAY) as com.miberen.mapapp.layers.BBoxLayer).setBbox(box)
                    placeView(createPlaceViewParams(box, 0))
                }

            // the route list and the route details: the routes `routeIds`, drawn by the route overlay
            "com.miberen.view.route" -> intent.getLongArrayExtra("routeIds")?.let { ids ->
                lifecycleScope.launch {
                    val overlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.P2P_ROUTE) as P2PRouteOverlay
                    val box = withContext(Dispatchers.IO) { overlay.loadRoutes(ids) }
                    // Routes without a box leave the map where it is.
                    if (box != null) placeView(createPlaceViewParams(box, -1))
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
        /**
         * Any explicit placement cancels the first-start fit, so onMapViewReady does not later
         * replace a view an intent asked for before the map had its size.
         */
        fitLayerArea = null
        /**
         * A zoom below 0 keeps the current zoom; a box whose fitting zoom is 0 with offset -1
         * lands here too.
         */
        if (params.zoomLevel >= 0) mapView.setZoomLevel(params.zoomLevel)
        mapView.setMapCenter(params.geoPoint)
        mapView.refresh()
    }

    /**
     * Searches the place, coordinate or item name [query] (SearchManager: cities, coordinates, online geocoders,
     * own waypoints, tracks and routes) around the device's location, else the map centre, and lists the results
     * (SearchResultsFragment) over the map.
     */
    fun searchPlaces(query: String) {
        if (query.isBlank()) return
        val device = app.util.LastKnownLocator.getLastKnownLocation(this)
        // The search reference is the device's last fix, else the map centre; only the device fix
        // goes to the results list, which gets null without one.
        val reference = device ?: android.location.Location("map").apply {
            val c = mapView.getMapCenter()
            latitude = c.latitude
            longitude = c.longitude
        }
        val bounds = mapView.getVisibleBoundingBox()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                SearchManager.getInstance(this@TileMapActivity).search(this@TileMapActivity, query.trim(), bounds, reference)
            }
            // The search ran on IO while the screen could be closing or have saved its state;
            // committing a fragment transaction after onSaveInstanceState throws
            // IllegalStateException, so the results list is then dropped.
            if (isFinishing || supportFragmentManager.isStateSaved) return@launch
            val list = SearchResultsFragment().apply { arguments = Bundle().apply { putParcelable("loc.prc", device) } }
            // Any earlier results list is popped, so repeated searches keep one list on the back
            // stack.
            supportFragmentManager.popBackStack(SearchFieldBinder.SEARCH_RESULTS, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().replace(R.id.bottom_sheet_container, list, SearchFieldBinder.SEARCH_RESULTS)
                .addToBackStack(SearchFieldBinder.SEARCH_RESULTS).commit()
        }
    }

    val wayPointRepository: WayPointRepository
        get() = WayPointRepository.getOrCreate(this)

    val trackDatabase: TrackDatabase
        get() = TrackDatabase.getOrCreate(this)

    fun getRouteDatabase(): app.db.RouteDatabase = app.db.RouteDatabase.getOrCreate(this)

    /** The map legend in the right drawer; the drawer listener adds it to the stores' listeners once. */
    val poiLegend: MapLegendFragment?
        get() = supportFragmentManager.findFragmentById(R.id.drawerRight) as? MapLegendFragment
    var legendListenersAdded = false

    /** What to do once the left drawer has closed. */
    var pendingDrawerAction: Runnable? = null

    val orCreateMapoverlayManager: MapOverlayManager
        get() = overlayManager

    /**
     * The base layer saved by the user, else the flavour's first layer.
     */
    private fun loadBaseLayer(): TiledMapLayer? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lm = layerManager
        val saved = ILayerManager.LayerId.fromLongAndUuid(prefs.getLong("map.layer.id", -1L), prefs.getString("map.layer.uuid", null))
        // A saved id the manager does not know (never saved, or the layer was deleted) falls back
        // to the flavour's first layer; with no layers at all the id is null.
        val layerId = if (lm.hasLayer(saved)) saved else lm.getLayerInfos(null, null).firstOrNull()?.let { ILayerManager.LayerId.fromLayerInfo(it) }
        baseLayerId = layerId
        // also the layer the map starts with is kept: other screens show the map's base layer
        if (layerId != null && layerId != saved) {
            prefs.edit().putLong("map.layer.id", layerId.longId).putString("map.layer.uuid", layerId.uuid?.toString()).apply()
        }
        // the saved layer by its uuid, else by id, else any base layer (the saved one was deleted), its zoom range applied
        return kotlinx.coroutines.runBlocking { RestoreLayerCoroutine(prefs, this@TileMapActivity, MessageLog(), layerId?.longId ?: -1L)(this) }.first
    }

    /** Keeps the saved zoom level of the map within the zoom range of the restored layer's configuration. */
    fun applyLayerConfig(config: TiledMapLayer.LayerConfig?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val zoom = prefs.getInt("map.zoom", -1)
        // coerceIn throws IllegalArgumentException on an empty range, hence the maxZoom >= minZoom
        // check; e.g. a saved zoom of 19 with range 3..17 becomes 17. A missing zoom (-1) stays
        // missing so onCreate still treats it as a first start.
        if (config != null && zoom >= 0 && config.maxZoom >= config.minZoom) prefs.edit().putInt("map.zoom", zoom.coerceIn(config.minZoom, config.maxZoom)).apply()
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

    /**
     * The update listener goes before the unbinding so no update reaches a stopped screen; onStart
     * binds a new connector, and the data fields are added again by the first update after it.
     */
    override fun onStop() {
        getTrackingService()?.removeUpdateListener(this)
        datafields?.let { it.stopUpdates(); getMapContainer().removeView(it) }
        datafields = null
        trackingConnector?.unbind()
        trackingConnector = null
        super.onStop()
    }

    // named by the track and route sheets
    val isMapInitialized: Boolean
        get() = ::mapView.isInitialized

    /** The route sheet started following a route: the navigation panel shows its instructions. */
    fun onRouteStarted(routeIds: LongArray, navRoute: navigation.NavigableRoute?) {
        getMapActionController().showNavigationFragment()
    }

    /** The bound tracking service, null until it is connected. */
    fun getTrackingService(): TrackingService.TrackingBinder? = trackingConnector?.boundService

    override fun onTrackingServiceConnected(service: TrackingService.TrackingBinder) {
        service.addUpdateListener(this)
        // The first push uses changeDetail 0, so the overlays, data fields and options menu follow
        // the service's state at bind time without waiting for its next change.
        onTrackingUpdate(service, service.state, 0)
        // A calc_route intent that arrived before the binding left its points pending;
        // startPendingRoute returns early until the service is bound, so it is retried here.
        startPendingRoute()
        // a sheet shown before the service was bound (e.g. by this screen's intent) learns of it now
        (supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as? app.bottomsheet.BaseBottomSheetFragment<*>)?.onServiceConnected(service)
    }

    private fun startPendingRoute() {
        if (getTrackingService() == null) return
        // At least two points are needed and only the first two are used; the list is cleared
        // before the route starts, so it starts once. With fewer than two nothing starts.
        pendingRoutePoints?.takeIf { it.size >= 2 }?.let { pts ->
            pendingRoutePoints = null
            getMapActionController().startRouteBetween(pts[0], pts[1])
        }
    }

    /** The on-map data fields (speed, distance, time, altitude...) shown while a track is recorded. */
    private var datafields: OnMapDatafieldContainer? = null

    private fun updateDatafields(binder: TrackingService.TrackingBinder, state: Int) {
        // Bit value 2 of the service state means recording, e.g. state 3 or 6 shows the data
        // fields and state 1 or 4 removes them; they are added and removed only on a change, never
        // twice.
        val recording = state and 2 != 0
        val shown = datafields
        if (recording && shown == null) {
            val c = layoutInflater.inflate(R.layout.on_map_datafields, getMapContainer(), false) as OnMapDatafieldContainer
            getMapContainer().addView(c)
            c.attach(this, binder, RouteModeKeys.NavMode.Track)
            c.show()
            datafields = c
        } else if (!recording && shown != null) {
            shown.stopUpdates()
            getMapContainer().removeView(shown)
            datafields = null
        }
    }

    /** The service's state bits go to the overlays (live track, goto target, route point). */
    override fun onTrackingUpdate(binder: TrackingService.TrackingBinder, state: Int, changeDetail: Int) {
        // Service updates may arrive off the main thread and after onDestroy released the overlays
        // and the map view, so the work runs on the UI thread and stops on a destroyed screen.
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            overlayManager.onTrackingUpdate(binder, state, changeDetail)
            updateDatafields(binder, state)
            binder.navigationInfo?.let { overlayManager.onNavigationUpdate(it) }
            // the followed route is drawn as the navigation line, whose tap opens the route POI sheet
            binder.getNavigableRoute()?.takeIf { state and 32 != 0 }?.let { (overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.ROUTE_NAV) as? routing.ShapeStrings)?.setRoute(it) }
            // while a route is followed (state bit 32) the navigation panel shows the service's instructions
            binder.navigationInfo?.takeIf { state and 32 != 0 }?.let { info ->
                getMapActionController().run { showNavigationFragment(); updateNavigationInfo(this@TileMapActivity, info) }
            }
            // the goto target's distance label and the followed route's position come from the last fix
            if (changeDetail == 1) binder.lastLocation?.let { overlayManager.updateLocation(it, null, false) }
            // The options menu is rebuilt on changeDetail 0 only, not on each location fix (1).
            if (changeDetail == 0) invalidateOptionsMenu()
            mapView.refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        // Read back in onCreate; E6 stores degrees times one million as an Int, e.g. 48.137154
        // becomes 48137154.
        val center = mapView.getMapCenter()
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putInt("map.lat", AGeoPoint.toE6(center.latitude))
            .putInt("map.lon", AGeoPoint.toE6(center.longitude))
            .putInt("map.zoom", mapView.getZoomLevel())
            .apply()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        overlayManager.saveOverlays(outState)
        getMapActionController().saveState(outState)
    }

    override fun onDestroy() {
        // Paired with the registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener)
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
     * Result of a [app.dialogs.SelectionDialogFragment] opened from the map screen (action 323: the saved map image).
     */
    open fun onActionResult(actionCode: Int, selected: Int, returnData: Intent?) {
        // 323: the saved map image (saveMapToFile): 0 = show it, 1 = share it
        val file = savedMapFile
        if (actionCode == 323 && file != null) {
            // The authority has to match the FileProvider declaration; the read-permission flag
            // lets the viewer or share target open the file through the content URI.
            val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.SharedFilesProvider", file)
            val intent = if (selected == 0) Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")
            else Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri), null)
            startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    /** The bar of map controls the tutorial points at (this layout has no status bar: the zoom controls). */
    val statusBarView: View get() = findViewById(R.id.zoomControls)

    /** The last map image saved from the options menu (the file action 323 shows or shares). */
    var savedMapFile: java.io.File? = null

    /** The map's taps, sheets and action modes (route planning and editing, adding waypoints, measuring). */
    fun getMapActionController(): MapActionController =
        mapActionController ?: MapActionController(this).also { mapActionController = it }

    /** A unit picked in the measure mode's unit dialogs (app/util/TrackDialogs). */
    override fun onValueSelected(action: Int, value: com.miberen.mapapp.dlg.ExpandableListViewDialogFragment.RetValue, returnData: Intent?) =
        getMapActionController().onDialogResult(action, value, returnData)

    override fun onValuesSelected(action: Int, values: Array<com.miberen.mapapp.dlg.ExpandableListViewDialogFragment.RetValue>, returnData: Intent?) {}

    /** The layout over the map that holds its buttons. */
    fun getMapContainer(): RelativeLayout = findViewById(R.id.mainLayout)

    /** Shows the point the user picked (the add-waypoint mode's "use position") as the position, centred. */
    fun usePosition(lat: Double, lon: Double) {
        mapView.moveMap(lat, lon, 0f, 0f, true)
        overlayManager.updateLocation(android.location.Location("map").apply { latitude = lat; longitude = lon }, null, false)
    }

    fun hideMapControls() = setControlsVisible(View.GONE, R.id.layersButton)

    fun showMapControls() = setControlsVisible(View.VISIBLE, R.id.layersButton)

    fun hideZoomControls() = setControlsVisible(View.GONE, R.id.zoomControls)

    fun showZoomControls() = setControlsVisible(View.VISIBLE, R.id.zoomControls)

    fun hideCompass() = setControlsVisible(View.GONE, R.id.compass)

    fun showCompass() = setControlsVisible(View.VISIBLE, R.id.compass)

    fun hideLocationButton() = setControlsVisible(View.GONE, R.id.locationButton)

    fun showLocationButton() = setControlsVisible(View.VISIBLE, R.id.locationButton)

    /**
     * Controls missing from the layout are skipped.
     */
    private fun setControlsVisible(visibility: Int, vararg ids: Int) {
        ids.forEach { findViewById<View>(it)?.visibility = visibility }
    }

    /** A short note on the map while something runs in the background. */
    fun showProgressMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun hideProgressMessage() {}

    /** The route setup panel covers the map's top buttons while it is open. */
    fun onRouteSetupStarted() = hideMapControls()

    fun onRouteSetupFinished() = showMapControls()

    /**
     * Starts navigating along a planned route ([navigable]: what the route navigator made of it). The navigation
     * tracking service follows it and the navigation panel shows it.
     */
    open fun startNavigation(navigable: Any) {
        (navigable as? navigation.NavigableRoute)?.let { getTrackingService()?.startNavigableRoute(it) }
        getMapActionController().showNavigationFragment()
    }

    /** Closes the drawer before a sheet or panel opens. */
    fun closeOpenPanels() {
        drawerLayout.closeDrawers()
    }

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

    /** The options screen (settings). */
    fun openSettings() {
        startActivity(Intent(this, com.miberen.mapapp.prefs.V11OptionsActivity::class.java))
    }

    /** The layer picker: base layers, tiled overlays and map overlays in tabs. */
    fun showLayerPicker() {
        // Repeated taps open one picker only.
        if (supportFragmentManager.findFragmentByTag("layerToggle") == null) {
            MapLayerToggleTabsDialogFragment().show(supportFragmentManager, "layerToggle")
        }
    }

    // MapHost: this screen has one map view, so the view ids are not told apart

    override fun getMapView(viewId: Int): TiledMapView = mapView

    override fun getOverlayManager(viewId: Int): MapOverlayManager =
        overlayManager

    /**
     * -1 when no tiled overlay is shown.
     */
    override fun getActiveTiledOverlayId(viewId: Int): Long = mapView.getTiledOverlay()?.layerId ?: -1L

    /**
     * Every index gives the base layer's id, or -1 without one.
     */
    override fun getOverlayIdAt(idx: Int): Long = baseLayerId?.longId ?: -1L

    /** The picker's tap: the shown overlay goes away, any other layer is shown; whether it is on the map now. */
    override fun isLayerVisible(li: DbLayerManager.LayerInfo, viewId: Int): Boolean =
        if (li.layerId == getActiveTiledOverlayId(viewId)) { removeTiledOverlay(-1); false } else addOverlayLayer(li, viewId)

    /**
     * Shows the picked layer: a base layer replaces the map's base layer, an overlay becomes its tiled overlay.
     */
    override fun addOverlayLayer(li: DbLayerManager.LayerInfo, viewId: Int): Boolean {
        val layerId = ILayerManager.LayerId.fromLayerInfo(li)
        // a premium layer in the free version: the upgrade prompt instead
        if (androidx.lifecycle.ViewModelProvider(this)[LayerViewModel::class.java].shouldShowLayerInfo(this, li)) return false
        if (!li.overlay) {
            setBaseLayer(layerId)
            // setBaseLayer changes nothing when the layer cannot be loaded, so comparing the ids
            // tells whether the switch took place.
            return baseLayerId == layerId
        }
        val layer = layerManager.getTiledMapLayer(this, layerId) ?: return false
        mapView.setTiledOverlay(layer)
        (supportFragmentManager.findFragmentById(R.id.map_status_container) as? MapStatusFragment)?.showOverlay(layer)
        return true
    }

    override fun setActiveOverlay(viewId: Int) {
        // Only view id -1 clears the overlay; other ids change nothing.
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
        // The fitting zoom needs the view's size, so the first-start fit waits for this callback;
        // it runs at most once because the field is cleared after it.
        fitLayerArea?.let { mapView.setZoomLevel(mapView.getZoomLevelForBox(it.getBoundingBox())) }
        fitLayerArea = null
        view.refresh()
    }

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onScroll(x: Float, y: Float): Boolean = false

    /** A long press marks the point and opens its position sheet (or goes to the active mode). */
    override fun onLongPress(event: MotionEvent) {
        val actions = getMapActionController()
        // A tap on a map item or an active mode takes the long press; only a free long press opens
        // the position sheet.
        if (actions.handleTap(event.x, event.y) || actions.isAnyModeActive()) return
        val gp = mapView.screenToGeo(event.x, event.y, AGeoPoint())
        // the marker on the point; the sheet removes it when it closes
        (overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.SCALE_OVERLAY) as? com.miberen.mapapp.layers.WaypointLayer)?.markedPoint = gp
        mapView.refresh()
        actions.showGeoPointSheet(gp)
    }

    override fun onDoubleTap(e: MotionEvent): Boolean = false

    override fun onHeadingChanged(heading: Float) {}

    override fun onOverzoom(overzoomFactor: Float) {}

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = getMapActionController().handleMapClick(e)

    override fun onResume() {
        super.onResume()
        showAddedLayer()
        showShapes()
    }

    /** The shape the shape list asked to show (`com.miberen.view.vector_ft`), drawn with the pinned ones. */
    private var shownShapeId = -1L

    /** Draws the shapes pinned in the shape list (and [shownShapeId]) on the map (the features overlay, whose taps open a shape's sheet). */
    private fun showShapes() {
        lifecycleScope.launch {
            val store = com.miberen.mapapp.manager.ShapeStore.getInstance(this@TileMapActivity)
            val shapes = withContext(Dispatchers.IO) {
                // A set, so a shown shape that is also pinned is loaded and drawn once.
                val ids = store.getPinnedItems().map { it.id }.toMutableSet().apply { if (shownShapeId != -1L) add(shownShapeId) }
                ids.mapNotNull { store.loadFeatures(this@TileMapActivity, it) }
            }
            // With no shapes the overlay is not created just to stay empty; once it exists it is
            // cleared every time so shapes that are no longer pinned go away.
            if (shapes.isEmpty() && !overlayManager.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY)) return@launch
            val overlay = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY) as? com.miberen.mapapp.layers.GDFeaturesOverlay ?: return@launch
            overlay.clearFeatures()
            shapes.forEach { overlay.addFeatures(it) }
            mapView.refresh()
        }
    }

    /** A layer a wizard added or updated while this screen was away: the map shows it and says so. */
    private fun showAddedLayer() {
        // Cleared before use so the layer is shown once even if this screen resumes again; shapes
        // whose info is no longer known are dropped.
        val info = pendingLayerInfo ?: return
        pendingLayerInfo = null
        val li = layerManager.getLayerInfo(info.layerId) ?: return
        addOverlayLayer(li, 0)
        info.bounds?.let { placeView(createPlaceViewParams(it, 0)) }
        info.addedMsg?.let { android.widget.Toast.makeText(this, it, android.widget.Toast.LENGTH_LONG).show() }
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // the layer manager (add, manage, delete layers); nothing else on the map screen opens it
        menu.add(0, R.string.menu_map_layers, 0, R.string.menu_map_layers)
        // print and save the map (TileMapExporter); nothing else on the map screen starts them
        menu.add(0, R.string.menu_save_map, 0, R.string.menu_save_map)
        menu.add(0, R.string.menu_print_map, 0, R.string.menu_print_map)
        // the layer sources the map can use now, with the way to the settings
        menu.add(0, R.string.menu_layer_sources, 0, R.string.menu_layer_sources)
        // the map legend (right drawer); besides a swipe from the edge nothing opens it
        menu.add(0, R.string.menu_map_legend, 0, R.string.menu_map_legend)
        // the tile loading status panel (MapTileStatusFragment); nothing else opens it
        menu.add(0, R.string.menu_tile_status, 0, R.string.menu_tile_status)
        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == R.string.menu_map_layers) {
            startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
            return true
        }
        if (item.itemId == R.string.menu_save_map) {
            // The app's external pictures folder is null when that storage is not available; the
            // internal files folder is used then. The time in the name keeps earlier images.
            val dir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: filesDir
            savedMapFile = java.io.File(dir, getString(R.string.snapshotfileprefix) + "_" + System.currentTimeMillis() + ".png")
            saveMapToFile(savedMapFile!!)
            return true
        }
        if (item.itemId == R.string.menu_tile_status) {
            // One status panel at a time.
            if (supportFragmentManager.findFragmentByTag("tileStatus") == null) {
                supportFragmentManager.beginTransaction().add(R.id.mainLayout, MapTileStatusFragment(), "tileStatus").commit()
            }
            return true
        }
        if (item.itemId == R.string.menu_map_legend) {
            drawerLayout.openDrawer(GravityCompat.END)
            return true
        }
        if (item.itemId == R.string.menu_print_map) {
            printMap()
            return true
        }
        if (item.itemId == R.string.menu_layer_sources) {
            TileLayerPickerDialog().show(supportFragmentManager, "layerSources")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A layer that was added or updated: its id, whether it is an overlay, the messages to show and its area.
     */
    class LayerAddedOrUpdatedInfo(
        val layerId: ILayerManager.LayerId,
        val isOverlay: Boolean,
        val fitMsg: String?,
        val addedMsg: String?,
        val bounds: BBox84?,
    ) {
        companion object {
            fun create(ctx: android.content.Context, layer: DbLayerManager.LayerInfo) = LayerAddedOrUpdatedInfo(
                ILayerManager.LayerId.fromLayerInfo(layer), layer.overlay,
                ctx.getString(ResourceIds2.fit_map_view_to_bounds), ctx.getString(ResourceIds2.layer_added, layer.label), null
            )
        }
    }

    companion object {
        /** The layer a wizard added or updated last; the map screen shows it when it comes back. */
        @Volatile
        private var pendingLayerInfo: LayerAddedOrUpdatedInfo? = null

        /** Remember the added or updated layer so that the map shows it on return. */
        fun setLayerAddedOrUpdatedInfo(info: LayerAddedOrUpdatedInfo) {
            pendingLayerInfo = info
        }

        /** The address lookup ([WayPointLookupCoroutine]) named [point]: the waypoint dialog (name, folder) stores it. */
        fun onWayPointLookupDone(repository: WayPointRepository, activity: TileMapActivity, point: com.miberen.mapapp.model.WayPoint) {
            if (app.util.DeviceUtils.isUsable(activity)) activity.startActivity(Intent(activity, AddWaypointFromMapActivity::class.java).putExtra("wp", point))
        }
    }
}
