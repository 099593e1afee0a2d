/*
 * Hosts a tiled map preview together with zoom buttons, a label, a center-coordinate text and an
 * open button. Callers never touch the map directly. They wrap their work in MapViewAction objects
 * and pass them to runWhenReady, which runs them at once if mapViewReady is set. Otherwise
 * runWhenReady queues them in pendingActions until mapCallback.onMapViewReady drains the queue in
 * order. The map view must be initialized before it becomes ready, either by onCreateView when
 * initConfig is already set or by a later applyInitConfig, which needs the view to exist. Touches
 * go through mapCallback, where the waypoint overlay gets the first chance to consume an event and
 * the drawn-features overlay the second. Track data is loaded on the IO dispatcher and then turned
 * into queued actions on the main thread.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.layers.BBoxLayer
import com.miberen.mapapp.layers.CrosshairLayer2
import com.miberen.mapapp.layers.DrawnFeatureInfo
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.SMZoomControls
import app.db.WayPointRepository
import app.geo.features.FeatureCollection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.map.layers.WayPointOverlay
import app.map.tile.Projection
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.color as ColorIds
import app.route.TrackPoint
import app.util.DeviceUtils
import app.util.DialogHelper

/**
 * Shows a map preview with optional map label and marker position.
 *
 * @see ScreenTileMapView2
 *
 */
class TileMapPreviewFragment : Fragment(), RouteChangeListener, MapHost {

    /**
     * Bundles the starting layer, center and zoom read by onCreateView, applyInitConfig and
     * onMapViewReady. Center, zoom and the touch flags are mutable, so a caller can change them
     * after construction. blockTouch only takes effect in mapCallback.onTouch when neither overlay
     * has claimed the event; in that case onTouch returns false instead of true.
     */
    class MapInitConfig(val mapLayer: TiledMapLayer,
                        var centerLat: Double,
                        var centerLon: Double,
                        var zoom: Int,
                        val offline: Boolean = false,
                        var blockTouch: Boolean = false,
                        var tapZoomEnabled: Boolean = false) {
        /**
         * When null, applyInitConfig falls back to AppHelper.getBaseCacheDir; onCreateView ignores
         * this field.
         */
        var cacheDir: File? = null
        var showZoomControls = true
        /**
         * Passed to setDoDraw only on the first applyInitConfig, inside the mapViewInitialized
         * guard.
         */
        var doDraw = true
        var showZoomAnimation = false
        /**
         * Handed to updateOpenButton: false hides the open button, while true only attaches its
         * click listener and leaves visibility as it is.
         */
        var toggleButtonVisible = true
        /**
         * When set, applyInitConfig gives this to mapView.init in place of mapCallback. In this
         * fragment, mapCallback is the only code that drains pendingActions and sets mapViewReady.
         */
        var callback: TileMapViewCallback? = null
    }

    /**
     * Installed through setRouteTapListener; mapCallback.onSingleTapConfirmed forwards confirmed
     * taps here and reports false when none is installed.
     */
    interface TapListener {
        fun onSingleTapConfirmed(event: MotionEvent): Boolean
    }

    /**
     * Notified once from onViewCreated, after mapWidth and mapHeight hold the measured map size.
     */
    interface LayoutReadyListener {
        fun onLayoutReady()
    }

    companion object

    /**
     * Zoom changes reported by the map view go to a parent fragment implementing this. Zoom-button
     * clicks go to an activity implementing it, via notifyActivityZoom.
     */
    interface ZoomLevelListener {
        fun onZoomLevelChanged(zoomLevel: Int)
    }

    /**
     * Container of the map controls, invalidated after hideOverlays and showOverlays change
     * visibilities.
     */
    private lateinit var rootView: RelativeLayout

    internal lateinit var mapView: ScreenTileMapView2

    /**
     * Default callback given to mapView.init. It keeps its own tap state so that a second tap on
     * the same item toggles the focus off.
     */
    private val mapCallback = object : TileMapViewCallback {
        // Waypoint that was focused at the previous ACTION_DOWN, used to detect a repeated tap.
        private var lastWaypoint: WayPoint? = null
        // Id of the currently selected drawn feature; -1 means nothing is selected.
        private var focusedId = -1L

        // Runs in a fixed order. If the waypoint overlay is active and handles the event, the
        // method returns true. Otherwise, if the features overlay is active, it always returns at
        // that point: true when ACTION_DOWN hit a feature, false for every other case. blockTouch
        // is therefore consulted only when the features overlay is inactive.
        fun onTouch(event: MotionEvent): Boolean {
            // Strips the pointer-index bits so the action compares directly with the MotionEvent
            // ACTION_ constants.
            val action = event.action and MotionEvent.ACTION_MASK

            // 2: waypoint overlay
            if (overlayManager.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.WAY_POINT)) {
                val overlay =
                    overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT) as WayPointOverlay
                // Example: tapping waypoint A stores A; tapping A again clears the focus and
                // resets lastWaypoint to null; tapping B afterwards stores B. The view is redrawn
                // in each case.
                if (overlay.handleTouch(event)) { // have a focus
                    when (action) {
                        MotionEvent.ACTION_DOWN -> {
                            overlay.focusedWayPoint?.let {
                                if (it == lastWaypoint) { // tapped twice on the waypoint
                                    overlay.clearFocus()
                                    lastWaypoint = null
                                } else {
                                    lastWaypoint = it
                                }
                                mapView.invalidate()
                            }
                        }
                    }
                    // Consumes every action the overlay handled, not just ACTION_DOWN.
                    return true
                }
            }

            // 27: drawn features overlay
            if (overlayManager.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY)) {
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        val fo = overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY) as GDFeaturesOverlay
                        // Hit-tests in screen pixels at the touch position; null means the tap
                        // landed on no feature.
                        val featureInfo = fo.getFeatureInfoAt(event.x, event.y)
                        if (featureInfo != null) {
                            // Example: with focusedId 5, tapping feature 5 clears the selection
                            // and sets focusedId to -1, while tapping feature 7 selects 7 and
                            // stores 7. focusedId is still the old value when the next assignment
                            // compares it.
                            if (featureInfo.id == focusedId) {
                                fo.clearSelection()
                            } else {
                                fo.selectById(featureInfo.id)
                            }
                            focusedId = if (featureInfo.id == focusedId) -1L else featureInfo.id
                            mapView.invalidate()

                            // The callback receives the tapped feature even when this tap
                            // deselected it.
                            getInfoCallback()?.invoke(featureInfo)
                            return true
                        } else {
                            // A tap on empty map clears any selection and reports null to the
                            // callback, but the event is still left unconsumed.
                            fo.clearSelection()
                            focusedId = -1L
                            mapView.invalidate()
                            getInfoCallback()?.invoke(null)
                        }
                    }
                }

                // Reached for every non-down action as well, so an active features overlay leaves
                // all such events unconsumed.
                return false
            }

            initConfig?.let {
                if (it.blockTouch) {
                    return false
                }
            }

            return true
        }

        // Updates the zoom buttons' enabled state first, then forwards the level to a listening
        // parent fragment.
        override fun onZoomLevelChanged(zl: Int) {
            updateZoomControls(zl)
            val p = parentFragment
            if (p != null && p is ZoomLevelListener) {
                p.onZoomLevelChanged(zl)
            }
        }

        // Returning false leaves the scroll unconsumed; the handlers below ignore their events.
        override fun onScroll(dx: Float, dy: Float): Boolean {
            return false
        }

        override fun onProjectionChanged(p: Projection) { }

        override fun onLongPress(event: MotionEvent) { }

        override fun onDoubleTap(e: MotionEvent): Boolean = false

        override fun onHeadingChanged(heading: Float) { }

        override fun onOverzoom(overzoomFactor: Float) { }

        override fun onScale(scale: Float) { }

        override fun onRotate(angle: Float) { }

        // Delegates to the route tap listener, or reports the tap as unhandled when none is
        // installed.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return getRouteTapListener()?.onSingleTapConfirmed(e) ?: false
        }

        // Refreshes the center text only when isAutoRestore is true. mapCenter is filled in place
        // on each move.
        fun onMapMoved(e: MotionEvent) {
            if (isAutoRestore()) {
                mapView.getMapCenter(mapCenter)
                tvCenterCoords.text = coordStringProvider.formatUnit(mapCenter, " ")
            }
        }

        // Order matters here. It first applies the initConfig center and zoom, then runs the
        // queued actions in insertion order and empties the queue. Next it notifies the activity
        // if that activity is a TileMapViewCallback, and otherwise externalCallback. It sets
        // mapViewReady only at the end, so runWhenReady calls made before that point are still
        // queued.
        override fun onMapViewReady(mapView: TiledMapView) {
            // if there is any map view action defined, apply it when the map view is ready.
            initConfig?.let {
                // The parameter named mapView shadows the field, so the fragment's own view is
                // reached through the qualified reference.
                this@TileMapPreviewFragment.mapView.moveMap(it.centerLat, it.centerLon, 0f, 0f, true)
                this@TileMapPreviewFragment.mapView.setZoomLevel(it.zoom)
            }
            for (mva in pendingActions) {
                mva.apply(this@TileMapPreviewFragment.mapView)
            }
            pendingActions.clear()

            val cb = activity
            // The activity takes precedence; externalCallback is used only when the activity does
            // not implement the callback.
            if (cb is TileMapViewCallback) cb.onMapViewReady(this@TileMapPreviewFragment.mapView)
            else externalCallback?.onMapViewReady(this@TileMapPreviewFragment.mapView)
            mapViewReady = true
        }
    }

    /**
     * Read only in onMapViewReady, as the receiver used when the activity is not a callback.
     */
    var externalCallback: TileMapViewCallback? = null
        private set
    private var tapListener: TapListener? = null
    internal var initConfig: MapInitConfig? = null

    private lateinit var zoomCtrls: SMZoomControls

    /**
     * Actions queued by runWhenReady before readiness; onMapViewReady runs and clears them.
     */
    internal var pendingActions = ArrayList<MapViewAction>()
    /** Indicates if the MapViewer is ready for input. */
    internal var mapViewReady = false
    /**
     * Gates the center-coordinate update in onMapMoved and is what isAutoRestore returns.
     */
    private var mapReady = false
    /**
     * Views hidden by hideOverlays; showOverlays makes every entry visible again without removing
     * it from the list.
     */
    private val zoomControlsHidden = ArrayList<View>()

    /**
     * Measured map size, 0 until onViewCreated records the layout.
     */
    var mapWidth = 0
        internal set
    var mapHeight = 0
        internal set
    private var mapLabel: String? = null
    lateinit var tvInitLabel: TextView
    private lateinit var tvMapLabel: TextView
    internal val mapCenter = AGeoPoint()
    internal lateinit var tvCenterCoords: TextView

    internal lateinit var overlayManager: MapOverlayManager

    internal lateinit var coordStringProvider: LocationFormatter

    /**
     * Created lazily by showWaypoint; onRouteChanged pushes repository updates into it.
     */
    internal var waypointOverlay: WayPointOverlay? = null

    private var openButton: ImageButton? = null
    private var toggleVisible = true

    var layoutListener: LayoutReadyListener? = null

    internal var layer: BBoxLayer? = null

    var featuresOverlay: GDFeaturesOverlay? = null
        private set

    /**
     * Created on the first findOrAddPointOverlay call and shared by all later labels.
     */
    private var pointOverlay: LabelLayer? = null

    private lateinit var wpMan: WayPointRepository

    /**
     * Limits mapView.init in applyInitConfig to one call; onCreateView's own init does not set it.
     */
    private var mapViewInitialized = false

    private var infoCallback: ((DrawnFeatureInfo?) -> Unit)? = null

    /**
     * Reports mapViewReady, meaning queued actions have already been drained.
     */
    fun getAutoRestoreTrackToggle(): Boolean {
        return mapViewReady
    }

    fun isAutoRestore(): Boolean {
        return mapReady
    }

    /**
     * Hide all overlays from the map view.
     */
    fun hideOverlays() {
        // The open button is hidden but not recorded, so showOverlays does not bring it back.
        openButton?.let {
            if (it.visibility == View.VISIBLE) it.visibility = View.GONE
        }

        // The zoom controls are recorded only when they are visible, so showOverlays cannot reveal
        // controls hidden by the init config.
        if (zoomCtrls.visibility == View.VISIBLE) {
            zoomControlsHidden.add(zoomCtrls)
        }

        for (v in zoomControlsHidden) {
            v.visibility = View.GONE
        }

        rootView.postInvalidate()
    }

    /**
     * Shows the overlays hidden by [hideOverlays] again.
     */
    fun showOverlays() {
        for (v in zoomControlsHidden) {
            v.visibility = View.VISIBLE
        }

        rootView.postInvalidate()
    }

    /**
     * Deletions are ignored; only changes are handled.
     */
    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {
    }

    /**
     * Gets called when the items with the given ids of the given RouteType have been changed.
     *
     * @param type the RouteType
     * @param ids the ids
     */
    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        // Only a waypoint change naming exactly one id is applied, and only when a waypoint
        // overlay exists. A repository lookup that yields null changes nothing.
        if (type == RouteChangeListener.RouteType.WAYPOINT) {
            waypointOverlay?.let { wpo ->
                if (ids.size == 1) {
                    wpMan.getWayPoint(ids.first())?.let {
                        wpo.updateWayPoint(it)
                        mapView.refresh()
                    }
                }
            }
        }
    }

    /**********************************************
     * Nested classes
     **********************************************/
    interface MapViewAction {
        /**
         * One unit of map work, run either immediately or after readiness through runWhenReady.
         */
        fun apply(mapView: TiledMapView)
    }

    /**
     * Called only after a zoom-button click actually changed the level.
     */
    internal fun notifyActivityZoom(newZoomLevel: Int) {
        val act = activity
        if (act != null && act is ZoomLevelListener) {
            act.onZoomLevelChanged(newZoomLevel)
        }
    }

    /**
     * Zooms the map to the bounding-box.
     */
    private class BBoxZoomAction(private val bbox: BBox84) : MapViewAction {

        /**
         * Computes the zoom level for the box, centers the map on the box center, then refreshes.
         */
        override fun apply(mapView: TiledMapView) {
            mapView.isZoomLevelValid(mapView.getZoomLevelForBox(bbox))
            mapView.setMapCenter(bbox.getCenter())
            mapView.refresh()
        }
    }

    /**
     * true wires the click listener without touching visibility; false hides the button.
     */
    private fun updateOpenButton(isVisible: Boolean) {
        if (isVisible) {
            openButton?.setOnClickListener {
                openManageDialog(it) }
        } else {
            openButton?.visibility = View.GONE
        }
    }

    /**
     * Opens the route chooser with its manage-and-clear button disabled. The chooser targets this
     * fragment with request code 123, so its result comes back here.
     */
    private fun openManageDialog(v: View) {
        val rc = RouteChooserDlgFragment()
        val b = Bundle()
        b.putBoolean("show.manage_and_clear.bt", false)
        rc.arguments = b

        rc.setTargetFragment(this, 123)
        DialogHelper.showDialog(parentFragmentManager, rc)
    }

    private class TrackPreviewAction(
        private val act: Activity, private val trackId: Long) : MapViewAction {
        /**
         * Builds a route overlay with the route color and width from preferences and loads only
         * this track id. It places the overlay on top without changing zoom or center.
         */
        override fun apply(mapView: TiledMapView) {
            val ctx = act.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            val routeOverlay = P2PRouteOverlay(
                act,
                RouteStylePrefs.getOrCreate(ctx).getIntPref(prefs, "pref_route_style_color"),
                RouteStylePrefs.getRouteLineWidth(ctx, prefs)
            )
            routeOverlay.loadRoutes(longArrayOf(trackId))
            mapView.moveLayerToTop(routeOverlay)
            mapView.invalidate()
        }
    }

    private class RoutePreviewAction(
        private val act: Activity,
        private val bbox: BBox84, private val routePoints: ArrayList<AGeoPoint>) :
        MapViewAction {
        /**
         * Centers on the box and draws the points as a single-segment track, in list order, with
         * start and end icons. The color comes from preferences, falling back to the default track
         * color resource. An empty list produces an empty segment.
         */
        override fun apply(mapView: TiledMapView) {
            mapView.isZoomLevelValid(mapView.getZoomLevelForBox(bbox) - 1)
            mapView.setMapCenter(bbox.getCenter())

            val ctx = act.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val trackColor = prefs.getInt(
                "pref_track_style_color",
                ContextCompat.getColor(ctx, ColorIds.DEFAULT_TRACK_COLOR)
            )

            val routeOverlay = TrackLayer2(
                act,
                WaypointIconFactory.TrackIconType.TrackStart, WaypointIconFactory.TrackIconType.TrackEnd,
                trackColor,
                RouteStylePrefs.getTrackLineWidth(ctx, prefs)
            )
            val track = Track()
            val segment = Track.TrackSegment()
            for (p in routePoints) {
                segment.addPoint(TrackPoint(p.latitude, p.longitude))
            }
            track.addSegment(segment)
            routeOverlay.addTrack(track, trackColor)

            mapView.moveLayerToTop(routeOverlay)

            mapView.invalidate()
        }
    }

    /**
     * Enables zoom-in only below the layer's maximum and zoom-out only above its minimum. Example:
     * with min 2 and max 18, level 18 disables zoom-in and keeps zoom-out enabled. Without a
     * layer, 0 serves as both bounds.
     */
    internal fun updateZoomControls(zl: Int) {

        mapView.getTiledMapLayer()?.let {
            zoomCtrls.setIsZoomInEnabled(zl < it.maxZoomLevel)
            zoomCtrls.setIsZoomOutEnabled(zl > it.minZoomLevel)
            zoomCtrls.setZoomLevel(zl)
        } ?: run {
            zoomCtrls.setIsZoomInEnabled(zl < 0)
            zoomCtrls.setIsZoomOutEnabled(zl > 0)
            zoomCtrls.setZoomLevel(zl)
        }
    }

    /**
     * Adds a new label at the given point on every call and returns it; it does not look up
     * existing labels.
     */
    fun findPointInfo(ctx: Context, gp: AGeoPoint): LabelLayer.LabelItem {
        return findOrAddPointOverlay(ctx, gp.latitude, gp.longitude)
    }

    private fun findOrAddPointOverlay(
        ctx: Context,
        lat: Double,
        lon: Double
    ): LabelLayer.LabelItem {
        var overlay = pointOverlay
        if (overlay == null) {
            overlay = LabelLayer(ctx)
            pointOverlay = overlay
            mapView.moveLayerToTop(overlay)
        }

        return overlay.addLabel(lat, lon)
    }

    /**
     * Requires mapView to be initialized when readiness is already set, because the action runs
     * synchronously on the caller's thread.
     */
    internal fun runWhenReady(action: MapViewAction) {
        if (mapViewReady) {
            action.apply(mapView)
        } else {
            pendingActions.add(action)
        }
    }

    /**
     * requireContext throws when the fragment is detached. The new overlay is placed on top of the
     * existing layers.
     */
    private fun getOrCreateFeaturesOverlay(): GDFeaturesOverlay {
        return featuresOverlay ?: run {
            val fo = GDFeaturesOverlay(requireContext())
            featuresOverlay = fo
            mapView.moveLayerToTop(fo)
            fo
        }
    }

    /**
     * Sets the map label.
     *
     * @param label If `null` the label is hidden
     */
    fun setMapLabel(label: String?) {
        // Stored before the view check so that onCreateView can show the label later.
        this.mapLabel = label
        // the view does not exist yet when called from onCreate, onCreateView shows the label then
        if (!::tvMapLabel.isInitialized) return
        // A null label becomes empty text and is hidden.
        tvMapLabel.text = if (mapLabel != null) mapLabel else ""
        tvMapLabel.visibility = if (mapLabel == null) View.GONE else View.VISIBLE
    }

    fun zoomToBBox(bbox: BBox84) {
        runWhenReady(BBoxZoomAction(bbox))
    }

    /**
     * Does nothing when the flag is unchanged. When called from onCreate, openButton is still
     * null, so only the flag changes; onCreateView then applies it through updateOpenButton.
     */
    fun setToggleVisible(toggleVisible: Boolean) {
        if (toggleVisible == this.toggleVisible) return
        if (toggleVisible) {
            openButton?.let {
                if (it.visibility == View.GONE) it.visibility = View.VISIBLE
            }
        } else {
            openButton?.visibility = View.GONE
        }
        this.toggleVisible = toggleVisible
    }

    /*************************************************************************
     * API for managing Overlays and Tracks
     */

    /**
     * Get the TiledMapView with the given ID.
     */
    override fun getMapView(mapViewId: Int): TiledMapView {
        // The id is ignored because this fragment holds a single map view.
        return mapView
    }

    /**
     * Get the MapOverlayManager for the MapView with the given ID.
     */
    override fun getOverlayManager(mapViewId: Int): MapOverlayManager {
        return overlayManager
    }

    /**
     * Sets the map layer described by the given DbLayerManager.LayerInfo.
     *
     * @return always TRUE
     */
    override fun addOverlayLayer(layerInfo: DbLayerManager.LayerInfo, mapViewId: Int) : Boolean {
        // Without a context nothing changes, yet true is still returned.
        val ctx = context
        if (ctx != null) {
            val lm = DbLayerManager.getOrCreate(ctx)
            val l = lm.getTiledMapLayer(ctx, ILayerManager.LayerId(layerInfo.layerId))
            if (l != null) {
                mapView.setTiledMapLayer(l)
                // After 250 ms the view's existing layers are cleared and the map is redrawn on
                // the view's handler.
                mapView.postDelayed({
                    mapView.clearLayers()
                    mapView.invalidate()
                }, 250)
            }
        }
        return true
    }

    override fun setActiveOverlay(mapViewId: Int) { }

    fun isOverlayActive(mapViewId: Int): Boolean {
        return false
    }

    override fun isLayerVisible(
        layerInfo: DbLayerManager.LayerInfo,
        mapViewId: Int
    ): Boolean {
        return false
    }

    /**
     * Get the ID of the current map layer, or -1 if there is none.
     */
    override fun getOverlayIdAt(mapViewId: Int): Long {
        // -1 stands for no tiled layer being set.
        return mapView.getTiledMapLayer()?.layerId ?: -1L
    }

    override fun getActiveTiledOverlayId(mapViewId: Int): Long {
        return -1L
    }

    override fun removeTiledOverlay(mapViewId: Int) { }

    override fun onDialogClosed(mapViewId: Int): Boolean = false

    /**
     * Reads the label only if its key is present; the toggle flag defaults to true. It registers
     * with the waypoint repository here, and onDestroy unregisters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("label")) {
                setMapLabel(it.getString("label"))
            }
            setToggleVisible(it.getBoolean("show_map_toggle_button", true))
        }

        val ctx = requireContext()

        wpMan = WayPointRepository.getOrCreate(ctx)
        wpMan.addListener(this)

        this.coordStringProvider = CoordinateFormatFactory.getFormatter(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // All views are looked up before any of them is used. The label is shown only if
        // setMapLabel stored one before the view existed.
        val v = inflater.inflate(R.layout.fragment_tile_map_preview, container, false)
        rootView = v.findViewById(R.id.fl_map_controls)
        mapView = v.findViewById(R.id.map_preview)
        mapView.setShowZoomAnimation(false)

        mapView.setRoundedCornersRadius(resources.getDimension(DimenRes.ROUNDED_CORNERS_RADIUS))

        zoomCtrls = v.findViewById(R.id.sm_zoom_controls)
        tvInitLabel = v.findViewById(R.id.tv_init_label)
        tvMapLabel = v.findViewById(R.id.tv_map_label)
        tvCenterCoords = v.findViewById(R.id.tv_center_coords)

        openButton = v.findViewById(R.id.bt_open)
        updateOpenButton(toggleVisible)

        mapLabel?.let {
            tvMapLabel.text = it
            tvMapLabel.visibility = View.VISIBLE
        }

        // An initConfig set before view creation initializes the map here with mapCallback,
        // ignoring its cacheDir and callback fields.
        initConfig?.let {
            val act = requireActivity()
            mapView.init(act, AppHelper.getBaseCacheDir(act),
                it.mapLayer, mapCallback, it.centerLat, it.centerLon, it.zoom)

            if (!it.showZoomControls) {
                zoomCtrls.visibility = View.GONE
            }
        }
        MapOverlayManager.Companion
        // Created after mapView is bound, since the manager wraps that view.
        overlayManager = MapOverlayManager(requireContext(), mapView)

        // Zoom-button clicks update the controls and the activity only when zoomIn or zoomOut
        // reports a change.
        zoomCtrls.onZoomClickListener = (object : SMZoomControls.ZoomClickListener {
            override fun onZoomInClick() {
                if (mapView.zoomIn(null)) {
                    updateZoomControls(mapView.getZoomLevel())
                    notifyActivityZoom(mapView.getZoomLevel())
                }
            }

            override fun onZoomOutClick() {
                if (mapView.zoomOut(null)) {
                    updateZoomControls(mapView.getZoomLevel())
                    notifyActivityZoom(mapView.getZoomLevel())
                }
            }

            override fun onLevelClick() {}

            override fun onZoomLongClick(): Boolean {
                return false
            }
        })
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    /**
     * Releases the map view, then resets it; the view is rebound on the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapView.release()
        mapView.reset2()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If layout has not happened yet or a relayout is pending, a one-shot listener removes
        // itself on the first layout change and then records the size. This ensures the listener
        // fires only once.
        if (!mapView.isLaidOut() || mapView.isLayoutRequested()) { // first check failed
            mapView.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v?.removeOnLayoutChangeListener(this)
                    mapWidth = mapView.measuredWidth
                    mapHeight = mapView.measuredHeight
                    layoutListener?.onLayoutReady()
                }
            })
        } else {
            mapWidth = mapView.measuredWidth
            mapHeight = mapView.measuredHeight
            layoutListener?.onLayoutReady()
        }
    }

    /**
     * Must run after onCreateView, because it uses mapView and zoomCtrls; requireActivity throws
     * when detached. The first call initializes the view. Later calls only reapply offline mode,
     * tap-zoom, center, zoom, animation and the open button. The config is stored so that
     * onMapViewReady applies its center and zoom again.
     */
    fun applyInitConfig(ctx: Context, initConfig: MapInitConfig) {
        if (!mapViewInitialized) {
            val cacheDir = initConfig.cacheDir ?: AppHelper.getBaseCacheDir(ctx)
            mapView.init(requireActivity(), cacheDir,
                initConfig.mapLayer, initConfig.callback ?: mapCallback,
                initConfig.centerLat, initConfig.centerLon, initConfig.zoom)
            mapView.setDoDraw(initConfig.doDraw)
            mapViewInitialized = true
        }
        mapView.setOffline(initConfig.offline)
        mapView.setTapZoomEnabled(initConfig.tapZoomEnabled)
        mapView.moveMap(initConfig.centerLat, initConfig.centerLon, 0f, 0f, true)
        mapView.setZoomLevel(initConfig.zoom)
        mapView.setShowZoomAnimation(initConfig.showZoomAnimation)
        updateOpenButton(initConfig.toggleButtonVisible)

        // Controls are only hidden here; a later config with showZoomControls set does not show
        // them again.
        if (!initConfig.showZoomControls) {
            zoomCtrls.visibility = View.GONE
        }

        this.initConfig = initConfig
    }

    fun pauseMap() {
        mapView.reset2()
    }

    fun refreshMap() {
        mapView.refresh()
    }

    fun setInfoCallback(callback: ((DrawnFeatureInfo?) -> Unit)?) {
        infoCallback = callback
    }

    fun getInfoCallback(): ((DrawnFeatureInfo?) -> Unit)? {
        return infoCallback
    }

    /**
     * Takes the layer id from the "map.layer.id" preference, defaulting to 0, and returns null
     * when the layer manager yields no layer. The result is online, with touch not blocked and
     * tap-zoom off.
     */
    fun createInitConfig(ctx: Context,
                         lat: Double = 0.0, lon: Double = 0.0, zoom: Int = 0):
            MapInitConfig? {
        val app = ctx.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val defMapLayerId = prefs.getLong("map.layer.id", 0L)

        val mapLayer = DbLayerManager.getOrCreate(app).getTiledMapLayer(
            app,
            ILayerManager.LayerId(defMapLayerId),
            null
        ) ?: return null
        return MapInitConfig(mapLayer, lat, lon, zoom, false, false, false)
    }

    /**
     * Uses the default center 0,0 and zoom 0; returns false when no default layer could be
     * resolved.
     */
    fun initFromActivity(activity: Activity): Boolean {
        val ctx = activity.applicationContext
        val config = createInitConfig(activity)
        return if (config != null) {
            applyInitConfig(ctx, config)
            true
        } else {
            false
        }
    }

    fun setRouteTapListener(tapListener: TapListener?) {
        this.tapListener = tapListener
    }

    fun getRouteTapListener(): TapListener? {
        return tapListener
    }

    fun showAndFitBBox(bbox: BBox84) {
        showBBox(bbox, false, 0, true, true)
    }

    fun showMaskedBBox(bbox: BBox84) {
        // Draws the box as a mask in the parsed color and leaves zoom and center unchanged.
        showBBox(bbox, true,Color.parseColor("#66000000"), false, false)
    }

    private fun showBBox(bbox: BBox84, asMask: Boolean, maskColor: Int, fitZoomLevel: Boolean, fitCenter: Boolean) {
        // Queued through runWhenReady like every other map change.
        runWhenReady(ApplyBoxOverlayCallback(fitZoomLevel, bbox, fitCenter, this, asMask, maskColor))
    }

    /**********************************************
     * Show different data and adjust map
     **********************************************/
    /**
     * Shows the given collection of GeoJSON features in the map preview. Optionally adjusts
     * the map so that all features are visible.
     *
     * @param gdFeatureCollection Collection of features to be shown.
     * @param adjustMap           If set the map view is adjusted to show all data.
     */
    fun showFeatures(gdFeatureCollection: FeatureCollection, adjustMap: Boolean = true) {
        // Cleanup any previous showed features
        val fo = getOrCreateFeaturesOverlay()
        // Old features are cleared immediately, but the new ones are drawn only once the map is
        // ready.
        fo.clearFeatures()

        runWhenReady(OverlayDrawCallback(fo, gdFeatureCollection))

        if (adjustMap) {
            // Queued after the draw action, so drawing runs before the zoom.
            zoomToBBox(gdFeatureCollection.bounds)
        }
    }

    /**
     * Shows the Crosshair-Layer2 at the given position and centers the map there.
     */
    fun showLocation(lat: Double, lon: Double, zoom: Int = 12) {
        // Adds a new crosshair layer on each call and moves the map to the point; nothing happens
        // if the fragment has no activity by the time the action runs.
        runWhenReady(object : MapViewAction {
            override fun apply(mapView: TiledMapView) {
                activity?.let {
                    val layer = CrosshairLayer2(it)
                    layer.setPosition(lat, lon)
                    mapView.isZoomLevelValid(zoom)
                    mapView.moveMap(lat, lon, 0f, 0f, true)
                    mapView.moveLayerToTop(layer)
                    mapView.refresh()
                }
            }
        })
    }

    /**
     * Adjust zoom and center to the given BoundingBox84 and show the given track inside.
     */
    fun showRoute(bbox: BBox84, routePoints: ArrayList<AGeoPoint>) {
        // requireActivity is evaluated at call time, not when the action runs.
        runWhenReady(
            RoutePreviewAction(
                requireActivity(),
                bbox, routePoints
            )
        )
    }

    /**
     * Show the track entry with the given ID. If not possible to fetch the track points from the
     * db, try to show the track only.
     *
     * @param trackId Will be passed to the TrackDataLoader in order to fetch the data from the
     * database (with the given ID).
     * @param adjustMap Will be passed to the TrackDataLoader.
     */
    fun showTrackById(trackId: Long, adjustMap: Boolean) {
        // Loads on the IO dispatcher, then requires the activity to still be present and usable. A
        // loaded pair of points (first) and box (second) becomes a route preview; if either part
        // is null, the track is drawn from the database by id.
        activity?.let {
            it.applicationContext?.let { ctx ->
                CoroutineScope(Dispatchers.Main).launch {
                    // TrackDataLoader runs as the IO-dispatcher block, and its Pair result is
                    // handed back on the main thread.
                    val res = withContext(Dispatchers.IO, TrackDataLoader(adjustMap, ctx, trackId))

                    val a = activity
                    if (a != null && DeviceUtils.isUsable(a)) {
                        if (res.first != null && res.second != null) {
                            runWhenReady(
                                RoutePreviewAction(
                                    a,
                                    res.second!!, res.first!!
                                )
                            )
                        } else {
                            runWhenReady(
                                TrackPreviewAction(
                                    a,
                                    trackId
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Show the given track in the map preview. Optionally adjusts the map so that the track is visible.
     *
     * @param track The track to be shown.
     * @param adjustMap  If set the map view is adjusted to show the track.
     * @param initValue Will be passed to the BoxLoader class.
     * @param initValue2 Will be passed to the BoxLoader class.
     */
    fun showTrackData(track: Track, adjustMap: Boolean, initValue: Long = -1L, initValue2: Int = -1,
                      isReadyCallback: () -> Unit = { })
    {
        activity?.let {
            it.applicationContext?.let { ctx ->
                CoroutineScope(Dispatchers.Main).launch {
                    val rets = withContext(
                        Dispatchers.IO,
                        BoxLoader(
                            adjustMap, track, initValue,
                            ctx, initValue2
                        )
                    )

                    val a = activity
                    if (a != null && DeviceUtils.isUsable(activity)) {
                        runWhenReady(
                            TrackOverlayUpdater(
                                rets, this@TileMapPreviewFragment,
                                track, a.applicationContext
                            )
                        )
                        // The refresh happens right after queueing, before the queued action may
                        // have run.
                        mapView.refresh()
                        // Invoked only when the activity is still usable; otherwise the callback
                        // is never called.
                        isReadyCallback()
                    }
                }
            }
        }
    }

    fun showWaypoint(waypoint: WayPoint) {
        // Returns silently when the fragment is not attached. The overlay is created and placed on
        // top immediately, while filling it waits for readiness.
        val ctx = context ?: return // if not added to an activity

        if (waypointOverlay == null) {
            val size = ctx.resources.getDimension(DimenRes.WAYPOINT_ICON_SIZE)
            val wpo = WayPointOverlay(ctx, size)
            mapView.moveLayerToTop(wpo)
            waypointOverlay = wpo
        }
        runWhenReady(object : MapViewAction {
            override fun apply(mapView: TiledMapView) {
                waypointOverlay?.let { wpo ->
                    wpo.clearWayPoints()
                    wpo.addWayPoint(waypoint)
                }
            }
        })
    }
}
