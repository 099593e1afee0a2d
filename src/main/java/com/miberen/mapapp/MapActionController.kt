/*
 * Routes map input to whatever the map is currently doing, and opens and closes the panels laid
 * over the map. Taps and touch events pass down a fixed order: the active route editor or
 * measurement first, then the trim box, then each tappable overlay. Whatever claims the event
 * first consumes it. Only one bottom sheet exists at a time, under the tag "bottom_sheet_frag";
 * every show method goes through showBottomSheet, which replaces a sheet of another class or
 * reuses one of the same class. Mode starters close the sheet first and keep their callback or
 * ActionMode in fields, and those fields drive the is*Active checks, back handling and saved
 * state.
 */
package com.miberen.mapapp

import routing.ImportTaskFragment
import routing.ProviderRegistry
import routing.ShapeStrings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.os.Vibrator
import android.view.MotionEvent

import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager

import app.bottomsheet.BaseBottomSheetFragment
import app.bottomsheet.GeoPointInfoFragment
import app.bottomsheet.JPCBottomSheetVectorFeatureMainFragment
import app.bottomsheet.RouteDetailsFragment
import app.bottomsheet.RouteSheetFragment
import app.bottomsheet.SearchResultFragment
import app.bottomsheet.TrackInfoFragment
import app.bottomsheet.WayPointPeekFragment
import app.bottomsheet.WaypointInfoFragment
import app.db.WayPointRepository
import app.dialogs.EnterNameDialogFragment
import app.mapui.EditRouteMode
import app.mapui.TrimBBoxActionMode
import app.mapui.WayPointActionMode
import mapui.WayPointEditActionMode
import app.route.RouteResult
import app.route2.RouteSetupFragment
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.Flags
import app.util.Measure
import app.util.NetworkUtils
import app.util.UnitFormatter
import com.miberen.mapapp.RouteCache as WayPointStore
import app.util.toGeoPoint

import com.miberen.mapapp.actionmodes.MeasureActionModeCallback
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.layers.DrawnFeatureInfo
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.layers.WaypointLayer as MapLocationMarkerOverlay
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import com.miberen.navigation.NavigationUpdateInfo

import navigation.NavigableRoute

/**
 * Dispatches map touches, action modes and bottom sheets of a [TileMapActivity].
 */
class MapActionController(tileMapActivity: TileMapActivity) : EventCallback {

    private val activity = tileMapActivity

    private val mapView = activity.getMapView()

    private val appContext = activity.applicationContext

    /**
     * Time of the last marker placement; isTapDebounced compares against it, so a tap within 2000
     * ms of placing a marker does not close the sheet that placement just opened.
     */
    private var lastBottomSheetTime: Long = -1L

    /**
     * Seeded from the "mrkr.lng_clck" preference and updated in onPreferenceChanged; when true, a
     * plain tap with no editor or add-waypoint mode running places a location marker.
     */
    private var longClickEnabled: Boolean

    /**
     * Set only when handleTap places a marker; handleMapClick reloads tiles only once more than
     * 3000 ms have passed since then. The initial -1 makes the first check pass.
     */
    private var lastTouchTime: Long = -1L

    /**
     * Point of the last placed marker; closeBottomSheet resets it.
     */
    private var lastTappedPoint: AGeoPoint? = null

    /**
     * Cached navigation fragment. When null, callers look the fragment up by its tag
     * "frag_nav_sups_on_map".
     */
    private var navSupsFragment: ImportTaskFragment? = null

    /**
     * Waypoint whose sheet was last opened from the waypoint overlay, so a repeated touch on it
     * does not reopen the sheet. closeBottomSheet clears it, so after the sheet closes the same
     * waypoint opens again.
     */
    private var selectedWayPoint: WayPoint? = null

    /**
     * Waypoint hit by the ACTION_DOWN of a gesture in route or measure mode. While it is set, the
     * rest of that gesture is swallowed until ACTION_UP or ACTION_CANCEL clears it.
     */
    private var touchedWayPoint: WayPoint? = null

    /**
     * Kept beside its ActionMode so a coordinate preference change can refresh the mode's
     * coordinate display.
     */
    private var addWaypointCallback: WayPointActionMode? = null

    var addWaypointActionMode: ActionMode? = null

    var trimBoxActionMode: ActionMode? = null

    var routeCallback: EditRouteMode? = null

    var measureCallback: MeasureActionModeCallback? = null

    var editActionMode: ActionMode? = null

    private val vibrator: Vibrator = DeviceUtils.getVibrator(appContext)

    init {
        // The false default here must match the one in onPreferenceChanged, or the behavior would
        // differ before and after the preference is first touched.
        longClickEnabled =
            PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("mrkr.lng_clck", false)
    }

    // --- Internal bottom sheet display ---

    /**
     * Shows [fragment] as bottom sheet. Returns the already shown fragment if it is of the same
     * class, otherwise null.
     */
    private fun showBottomSheet(fragment: BaseBottomSheetFragment<*>): BaseBottomSheetFragment<*>? {
        // Everything is wrapped so that a failing fragment transaction is only logged; the method
        // then returns null, as if a new sheet had been added.
        try {
            val fragMgr = activity.supportFragmentManager
            val fragTx = fragMgr.beginTransaction()
            // At most one sheet lives under this tag, so finding it here is enough to decide
            // between replace, reuse and first add.
            val oldFrag = fragMgr.findFragmentByTag("bottom_sheet_frag")
            if (oldFrag != null) {
                // A sheet of another class is swapped in a single transaction: remove the old one
                // and add the new one. The old sheet first gets onBeforeReplace so it can react
                // before it goes away.
                if (oldFrag.javaClass != fragment.javaClass) {
                    activity.closeOpenPanels()
                    if (oldFrag is BaseBottomSheetFragment<*>) {
                        oldFrag.onBeforeReplace()
                    }
                    fragTx.remove(oldFrag)
                    fragTx.add(R.id.bottom_sheet_container, fragment, "bottom_sheet_frag").commit()
                    return null
                } else {
                    // Same class: the passed fragment is dropped without being added and the
                    // transaction is left uncommitted. Callers use the returned instance to show
                    // their new data in the sheet already on screen.
                    return oldFrag as BaseBottomSheetFragment<*>
                }
            }
            // No sheet yet: panels are closed and the fragment is added fresh, and null tells the
            // caller its own fragment is the one shown.
            activity.closeOpenPanels()
            fragTx.add(R.id.bottom_sheet_container, fragment, "bottom_sheet_frag").commit()
        } catch (e: Exception) {
            AppLog.logException(e)
        }
        return null
    }

    private fun showPoiSheet(navRoutePOI: NavigableRoute) {
        val frag = RouteDetailsFragment()
        // The route goes through a static setter on the class, not through the arguments Bundle
        // like the other sheets. If an existing sheet is reused and it is a RouteSheetFragment, it
        // is reloaded with route id -1.
        RouteDetailsFragment.setRoute(navRoutePOI)
        val curFrag = showBottomSheet(frag)
        if (curFrag is RouteSheetFragment) {
            curFrag.loadRoute(appContext, -1)
        }
    }

    private fun showDrawnFeatureInfo(drawnFeatureInfo: DrawnFeatureInfo) {
        val featureSheetFrag = JPCBottomSheetVectorFeatureMainFragment()
        val args = Bundle()
        args.putParcelable("dfi", drawnFeatureInfo)
        featureSheetFrag.setArguments(args)
        // The map is centered on the feature only when the feature has a center; the sheet is
        // shown either way.
        drawnFeatureInfo.center?.let {
            mapView.moveMap(it.getLatitude(), it.getLongitude(), 0f, 0f, true)
        }
        val curFrag = showBottomSheet(featureSheetFrag)
        if (curFrag is JPCBottomSheetVectorFeatureMainFragment) {
            curFrag.showFeatureInfo(appContext, drawnFeatureInfo)
        }
    }

    // --- Private helpers ---

    private fun isTapDebounced(): Boolean {
        // True only when more than 2000 ms have passed since the last marker placement and a sheet
        // was actually closed. Because of the &&, closeBottomSheet is not even called within that
        // window. Example: a tap 500 ms after placing a marker returns false and leaves the new
        // sheet open.
        return System.currentTimeMillis() - lastBottomSheetTime > 2000 && closeBottomSheet()
    }

    private fun findCalcRouteFragment(): RouteSetupFragment? {
        val crf = activity.getSupportFragmentManager()
            .findFragmentByTag("frag_calc_route_on_map") as RouteSetupFragment?
        return crf
    }

    private fun isTrackingDisabled(): Boolean {
        return false
    }

    private fun isRouteActive(): Boolean {
        return routeCallback?.isActive ?: false
    }

    private fun isMeasureActive(): Boolean {
        return measureCallback?.isActive ?: false
    }

    private fun isTrimBoxActive(): Boolean {
        return trimBoxActionMode != null
    }

    private fun isAddWaypointActive(): Boolean {
        return addWaypointActionMode != null
    }

    /**
     * Returns the location overlay's location only if that overlay is visible and claims the
     * event; otherwise null.
     */
    private fun findLocationAt(event: MotionEvent): Location? {
        val layers = MapViewHost.getOverlayManager(activity)
        val locationOverlay = layers?.waypointLocationOverlay
        if (locationOverlay == null || !locationOverlay.isVisible) return null
        if (locationOverlay.handleTouch(event)) {
            return locationOverlay.location
        }
        return null
    }

    private fun findWayPointAt(event: MotionEvent): WayPoint? {
        var wayPoint: WayPoint? = null
        val layers = MapViewHost.getOverlayManager(activity)
        // A hidden waypoint overlay is not hit-tested, so no waypoint is returned.
        layers?.waypointOverlay?.let {
            if (it.isVisible) {
                wayPoint = it.findWayPointAt(event.x, event.y)
            }
        }
        return wayPoint
    }

    private fun placeLocationMarker(x: Float, y: Float) {
        // The time is stamped before anything else, so even an early return for a missing overlay
        // manager still starts the 2000 ms window in isTapDebounced.
        lastBottomSheetTime = System.currentTimeMillis()
        val layers = MapViewHost.getOverlayManager(activity) ?: return
        val gp = AGeoPoint()
        // Screen pixels are converted into gp in place; projectSelf then updates the point before
        // it is stored as the marked point and centered on the map.
        mapView.screenToGeo(x, y, gp)

        gp.projectSelf()
        val lay = layers.getOverlay(MapOverlayManager.OVERLAY_TYPES.SCALE_OVERLAY)
        (lay as MapLocationMarkerOverlay).markedPoint = gp
        mapView.moveMap(gp.getLatitude(), gp.getLongitude(), 0f, 0f, true)

        // The new marker's sheet opens, and the point is remembered until closeBottomSheet clears
        // it.
        showGeoPointSheet(gp)
        lastTappedPoint = gp
    }

    private fun isNavigationRunning(): Boolean {
        // With no tracking service the state counts as 0, which never has the flag set, so
        // navigation counts as not running.
        val flags = activity.getTrackingService()?.state ?: 0
        return Flags.hasFlag(flags, 2112)
    }

    // --- Public API ---

    /**
     * Passes the navigation update to the navigation fragment shown on the map.
     */
    fun updateNavigationInfo(ctx: Context, navigationUpdateInfo: NavigationUpdateInfo) {
        // The cached fragment is preferred; otherwise it is looked up by tag. If neither exists,
        // the update is dropped.
        val navFrag = navSupsFragment
            ?: activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as ImportTaskFragment?
        navFrag?.updateNavigationInfo(ctx, navigationUpdateInfo)
    }

    /**
     * @return true if the back press was handled; false to let the caller handle it.
     */
    fun handleBackPressed(): Boolean {
        // Back presses close the topmost thing in a fixed priority: sheet, add-waypoint mode, trim
        // box, route editor, edit mode, route setup fragment, then running navigation. Each step
        // consumes the press.
        if (closeBottomSheet()) {
            return true
        }

        if (isAddWaypointActive()) {
            addWaypointActionMode?.finish()
            addWaypointActionMode = null
            return true
        }

        if (isTrimBoxActive()) {
            trimBoxActionMode?.finish()
            trimBoxActionMode = null
            return true
        }

        // The callback is dropped as well as finished, so isRouteActive and saveState no longer
        // see the editor.
        if (isRouteActive()) {
            routeCallback?.finishActionMode()
            routeCallback = null
            return true
        }

        editActionMode?.let {
            it.finish()
            editActionMode = null
            return true
        }

        // Only reached with no sheet and no mode active; the route setup fragment may just close
        // one of its detail views, which still counts as handled.
        if (dismissCalcRouteFragment()) {
            return true
        }

        // Same check as isNavigationRunning: a running navigation is ended by removing its
        // fragment, clearing the cache and stopping the tracking service.
        val flags = activity.getTrackingService()?.state ?: 0
        if (Flags.hasFlag(flags, 2112)) {
            val fm = activity.getSupportFragmentManager()

            (fm.findFragmentByTag("frag_nav_sups_on_map"))?.let {
                val tx = fm.beginTransaction()
                tx.remove(it)
                tx.commit()
            }
            
            navSupsFragment = null
            activity.getTrackingService()?.stopTrack()

            return true
        }

        // An active measurement only closes its stored fragment; the press still falls through as
        // unhandled so the caller can process it too.
        if (isMeasureActive()) {
            measureCallback?.closeStoredFragment()
        }

        return false
    }

    /**
     * Handles a tap on the map.
     * @return true if the tap was consumed.
     */
    fun handleTap(x: Float, y: Float): Boolean {
        // The route editor gets the first chance at a tap, then measurement. A hit in either gives
        // a short vibration and consumes the tap.
        if (isRouteActive()) {
            routeCallback?.let {
                if (it.onMapTap(x, y)) {
                    DeviceUtils.vibrate(vibrator)
                    return true
                }
            }
        }

        if (isMeasureActive()) {
            measureCallback?.let {
                if (it.hitTestPoint(x, y)) {
                    DeviceUtils.vibrate(vibrator)
                    return true
                }
            }
        }

        // When tracking is disabled, only the route setup fragment may consume the tap; any other
        // tap ends here unconsumed.
        if (isTrackingDisabled()) {
            val crf = findCalcRouteFragment()
            return if (crf?.shouldIgnoreTouch(x, y) == true) {
                DeviceUtils.vibrate(vibrator)
                true
            } else false
        }

        // Marker placement needs the long-click preference and no route editor, add-waypoint mode
        // or measurement; an open trim box does not block it. The tap time is recorded for the
        // tile reload check in handleMapClick.
        if (longClickEnabled && !isRouteActive() && !isAddWaypointActive() && !isMeasureActive()) {
            placeLocationMarker(x, y)
            lastTouchTime = System.currentTimeMillis()
            return true
        }

        return false
    }

    /**
     * Restores the action mode state written by [saveState].
     */
    fun restoreState(savedInstanceState: Bundle) {
        // Only the first matching mode is restored, in the order trim box, add waypoint, route
        // editor. Example: if both the trim-box flag and the route flag are true, only the trim
        // box comes back.
        when {
            savedInstanceState.containsKey(STATE_AM_TRIMBBOX) && savedInstanceState.getBoolean(
                STATE_AM_TRIMBBOX
            ) -> startTrimBox()

            savedInstanceState.containsKey(STATE_AM_ADDWAYPOINT) && savedInstanceState.getBoolean(
                STATE_AM_ADDWAYPOINT
            ) -> startAddWaypointMode()

            savedInstanceState.containsKey(STATE_AM_ROUTE) && savedInstanceState.getBoolean(
                STATE_AM_ROUTE
            ) -> startRouteEditor(savedInstanceState.getLong(STATE_AM_ROUTE_ID))
        }
    }

    /**
     * Persists the current action-mode state into [outState].
     */
    fun saveState(outState: Bundle) {
        // All three flags are written every time, so a restore never sees a stale true from an
        // earlier save.
        outState.putBoolean(STATE_AM_ADDWAYPOINT, addWaypointActionMode != null)
        outState.putBoolean(STATE_AM_TRIMBBOX, trimBoxActionMode != null)
        outState.putBoolean(STATE_AM_ROUTE, isRouteActive())
        // The route id is saved only while the editor is active, which is the only case in which
        // restoreState reads it.
        if (isRouteActive()) {
            outState.putLong(STATE_AM_ROUTE_ID, routeCallback!!.routeId)
        }
    }

    /**
     * Called when a SharedPreference changes.
     */
    fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Both coordinate preferences only matter while the add-waypoint mode shows coordinates.
        when (key) {
            COORD_REF, COORD_FORMAT -> {
                if (isAddWaypointActive()) {
                    addWaypointCallback?.refreshCoordProvider()
                }
            }

            "mrkr.lng_clck" -> {
                // The new value takes effect at the next tap, through handleTap.
                longClickEnabled = sharedPreferences.getBoolean(key, false)
            }

            "cb_nav_show_instructions" -> {
                // Only the fragment currently attached under its tag is updated. A later
                // showNavigationFragment reads the preference again itself.
                val navImportTaskFragment =
                    activity.getSupportFragmentManager().findFragmentByTag("frag_nav_sups_on_map") as ImportTaskFragment?
                navImportTaskFragment?.setShowInstructions(sharedPreferences.getBoolean(key, true))
            }
        }
    }

    /**
     * Handles a click on the map and distributes the event.
     * @return true if the event was consumed.
     */
    fun handleMapClick(e: MotionEvent): Boolean {
        // Route editor and measurement claim clicks before any overlay does.
        if (isRouteActive()) {
            if (routeCallback?.onMapLongPress(e) == true) return true
        }

        if (isMeasureActive() && measureCallback?.onMapTouch(e) == true) return true

        // Without an overlay manager, the overlay checks are skipped and the click goes straight
        // to the debounce and reload logic.
        val overlayManager = MapViewHost.getOverlayManager(activity)
        if (overlayManager != null) {
            val locOverlay = overlayManager.waypointLocationOverlay
            if (locOverlay != null && locOverlay.isVisible) {
                if (locOverlay.handleTouch(e)) {
                    locOverlay.location?.let {
                        showCurrentLocationSheet(it)
                    }
                    return true
                }
            }

            // A hit on a drawn feature consumes every action of the gesture, but opens the info
            // sheet only on ACTION_DOWN, so one touch opens one sheet.
            if (overlayManager.isOverlayActive(LAYER_ID_SHAPE_STRINGS)) {
                val shapes = overlayManager.getOverlay(LAYER_ID_SHAPE_STRINGS) as GDFeaturesOverlay
                val info = shapes.getFeatureInfoAt(e.x, e.y)
                if (info != null) {
                    if ((e.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                        showDrawnFeatureInfo(info)
                    }
                    return true
                }
            }
        }

        // An unclaimed click first tries to close an open sheet, unless a marker was placed within
        // the last 2000 ms.
        if (isTapDebounced()) return true

        // When no sheet was closed, more than 3000 ms have passed since the last marker tap and
        // the device is online, the base tile layer and the tile overlay are reloaded. The click
        // itself is still reported as not consumed.
        if (System.currentTimeMillis() - lastTouchTime > 3000 && NetworkUtils.isOnline(appContext)) {
            mapView.tiledMapLayer?.reload()
            mapView.tiledOverlay?.reload()
        }
        return false
    }

    /**
     * Handles a low-level map touch event and distributes it to the appropriate handler.
     * @return true if the event was consumed.
     */
    fun handleMapTouchEvent(e: MotionEvent): Boolean {
        // Pointer-index bits are masked off so that the comparisons work for any pointer.
        val action = e.action and MotionEvent.ACTION_MASK
        if (isRouteActive()) {
            // On ACTION_DOWN in the route editor, a hit on the location marker or on a waypoint
            // recenters the editor on that point instead of passing the touch through. Only the
            // waypoint hit is remembered for the rest of the gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                findLocationAt(e)?.let {
                    routeCallback?.centerOnPoint(it.toGeoPoint, false)
                    return true
                }

                findWayPointAt(e)?.let {
                    routeCallback?.centerOnPoint(it.getGeoPoint(), false)
                    touchedWayPoint = it
                    return true
                }
            } else {
                // Later events of a gesture that began on a waypoint are all swallowed; ACTION_UP
                // or ACTION_CANCEL also ends the capture, so the editor never sees a drag from a
                // waypoint.
                if (touchedWayPoint != null) {
                    when (action) {
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            touchedWayPoint = null
                            return true
                        }

                        MotionEvent.ACTION_DOWN -> { /* fall through */
                        }

                        else -> return true
                    }
                }
            }
            // Both mode branches return here, so while the route editor or measurement is active
            // no overlay below ever receives touches.
            return routeCallback?.onMapTouchEvent(e) ?: false
        } else if (isMeasureActive()) {
            // Measurement mirrors the route editor branch: a DOWN on the location marker or a
            // waypoint adds that point to the measurement, and the rest of the gesture is captured
            // in the same way.
            if (action == MotionEvent.ACTION_DOWN) {
                findLocationAt(e)?.let {
                    measureCallback?.addPoint(it.toGeoPoint, false)
                    return true
                }
                findWayPointAt(e)?.let {
                    measureCallback?.addPoint(it.getGeoPoint(), false)
                    touchedWayPoint = it
                    return true
                }
            } else {
                if (touchedWayPoint != null) {
                    when (action) {
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            touchedWayPoint = null
                            return true
                        }

                        MotionEvent.ACTION_DOWN -> {}
                        else -> return true
                    }
                }
            }
            return measureCallback?.onMapDrag(e) ?: false
        }

        // The trim box overlay may take the touch for its own handling; anything it does not
        // consume still reaches the layers below.
        if (isTrimBoxActive()) {
            MapViewHost.getOverlayManager(activity)?.bboxOverlay?.let {
                if (it.onTouch(e, mapView)) return true
            }
        }

        // Overlays are tried in this order: tracks, routes, navigation POIs, search results,
        // waypoints. The first one that claims the event consumes the whole gesture, and each
        // opens its sheet only on ACTION_DOWN.
        val layers = MapViewHost.getOverlayManager(activity)
        if (layers != null) {
            if (layers.isOverlayActive(LAYER_ID_TRACKS)) {
                (layers.trackOverlay)?.let {
                    if (it.onTouchEvent(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            val selectedTrack = it.selectedId
                            // A selected id of -1 means the touch hit the layer without a track
                            // being selected, so no sheet opens.
                            if (selectedTrack != -1L) {
                                showTrackSheet(selectedTrack)
                            }
                        }
                        return true
                    }
                }
            }
            if (layers.isOverlayActive(LAYER_ID_ROUTES)) {
                layers.routeOverlay?.let {
                    if (it.handleRouteTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            val selectedRouteId = it.selectedRouteId
                            if (selectedRouteId != -1L) {
                                showRouteSheet(selectedRouteId)
                            }
                        }
                        return true
                    }
                }
            }
            // The navigation POI layer is cast to ShapeStrings; a sheet opens only if a route is
            // selected in it.
            if (layers.isOverlayActive(LAYER_ID_NAV_POI)) {
                (layers.getOverlay(LAYER_ID_NAV_POI) as ShapeStrings?)?.let {
                    if (it.onTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) it.selectedRoute
                            ?.let { poi -> showPoiSheet(poi) }
                        return true
                    }
                }
            }

            // Search results are hit-tested only while visible, and their sheet needs a selected
            // result as well as ACTION_DOWN.
            layers.compassOverlay?.let {
                if (it.isVisible && it.onTouchEvent(e)) {
                    if (it.selectedResult != null && action == MotionEvent.ACTION_DOWN) {
                        showSearchResult(it.selectedResult!!)
                    }
                    return true
                }
            }

            layers.waypointOverlay?.let {
                if (it.isVisible && it.handleTouch(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        it.focusedWayPoint?.let { wp ->
                            if (wp != selectedWayPoint) {
                                showFeatureSheet(wp.getId())
                            }
                            selectedWayPoint = wp
                            mapView.invalidate()
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Closes the currently open bottom-sheet fragment, if any.
     * @return true if a fragment was closed; false if there was none.
     */
    fun closeBottomSheet(): Boolean {
        // Closing clears the marker point and the selected waypoint, and redraws the map so that
        // highlights disappear.
        val fm = activity.getSupportFragmentManager()
        val oldFrag = fm.findFragmentByTag("bottom_sheet_frag")
        // A fragment under the tag that is not a bottom sheet is left alone and counts as nothing
        // closed.
        if (oldFrag != null && oldFrag is BaseBottomSheetFragment<*>) {
            lastTappedPoint = null
            selectedWayPoint = null
            oldFrag.close()
            mapView.refresh()
            return true
        }
        return false
    }

    /**
     * Shows the bottom sheet for the current location.
     */
    fun showCurrentLocationSheet(currentLocation: Location) {
        val wpFrag = WayPointPeekFragment()
        wpFrag.setItem(currentLocation)
        val curFrag = showBottomSheet(wpFrag)
        if (curFrag is WayPointPeekFragment) {
            curFrag.setFeatureInfo(appContext, currentLocation)
        }
    }

    /**
     * @param withMyStartPoint if true, the dialog gets a negative button and can't be cancelled.
     */
    fun showRouteOptions(withMyStartPoint: Boolean, route: RouteResult) {
        // The route is registered as the store's selection listener before the dialog opens, so it
        // can receive the dialog's outcome.
        WayPointStore.selectionListener = route
        val routeInfo = route.routeInfo
        val d = EnterNameDialogFragment()
        val args = Bundle()
        args.putBoolean("store_with_on_finish_listener", true)
        // An id of -1 marks a route not saved yet, which picks the "save new route" title.
        args.putString("title",
            appContext.getString(if (routeInfo.getId() == -1L) R.string.save_new_route else R.string.save_route))
        args.putString("name.sug", routeInfo.getName())

        // With a start point, the dialog offers a discard button and cannot be cancelled, so the
        // user has to choose one of its buttons.
        if (withMyStartPoint) {
            args.putString("bt.neg.txt", appContext.getString(R.string.discard))
            args.putBoolean("cnclbl", false)
        }

        // The action code differs with withMyStartPoint, and the route id travels in the extra
        // Bundle so the result can be matched to the route.
        args.putInt("action", if (withMyStartPoint) 2312 else 2311)

        val extra = Bundle()
        extra.putLong("routeInfoId", routeInfo.getId())
        args.putBundle("xtra", extra)
        d.setArguments(args)

        DialogHelper.showDialogSafely(activity, d)
    }

    fun showGeoPointSheet(gp: AGeoPoint) {
        val wpFrag = GeoPointInfoFragment()
        var args = Bundle()
        args.putParcelable("gp", gp)
        wpFrag.setArguments(args)
        val curFrag = showBottomSheet(wpFrag)
        if (curFrag is GeoPointInfoFragment) {
            curFrag.showFeatureInfo(appContext, gp)
        }
    }

    fun showRouteSheet(routeId: Long) {
        val rsFrag = RouteSheetFragment()
        val args = Bundle()
        args.putLong("routeId", routeId)
        rsFrag.setArguments(args)
        val curFrag = showBottomSheet(rsFrag)
        if (curFrag is RouteSheetFragment) {
            curFrag.loadRoute(appContext, routeId)
        }
    }

    fun showSearchResult(searchResult: SearchResult) {
        mapView.moveMap(searchResult.getLatitude(), searchResult.getLongitude(), 0f, 0f, true)

        val srFrag = SearchResultFragment()
        val args = Bundle()
        args.putParcelable("searchResult", searchResult)
        srFrag.setArguments(args)
        val curFrag = showBottomSheet(srFrag)
        if (curFrag is SearchResultFragment) {
            curFrag.bindResult(appContext, searchResult)
        }
    }

    fun showTrackSheet(trackId: Long) {
        val tiFrag = TrackInfoFragment()
        val args = Bundle()
        args.putLong("trackId", trackId)
        tiFrag.setArguments(args)
        val curFrag = showBottomSheet(tiFrag)
        if (curFrag is TrackInfoFragment) {
            curFrag.loadTrack(appContext, trackId)
        }
    }

    /**
     * Shows the info sheet of a drawn feature that was clicked on the map.
     */
    fun onDrawnFeatureClick(drawnFeatureInfo: DrawnFeatureInfo) {
        showDrawnFeatureInfo(drawnFeatureInfo)
    }

    fun showFeatureSheet(featureId: Long) {
        val wpFrag = WaypointInfoFragment()
        val args = Bundle()
        args.putLong("featureId", featureId)
        wpFrag.setArguments(args)
        val curFrag = showBottomSheet(wpFrag)
        if (curFrag is WaypointInfoFragment) {
            curFrag.showWaypoint(appContext, featureId)
        }
    }

    /**
     * Returns false and changes nothing when canCalculateRoute refuses. Otherwise it may stop
     * locate-me, updates the tracking state, closes the sheet and adds the route setup fragment
     * with fetchStartName defaulting to false.
     */
    fun startRouteFromPoint(startPoint: AGeoPoint, fetchStartName: Boolean = false): Boolean {
        if (!canCalculateRoute()) {
            return false
        }
        val trackerService = activity.getTrackingService()
        val state = trackerService?.state ?: 0

        // Locate-me is stopped only when its flag is set in the tracking state.
        if (Flags.hasFlag(state, 4096)) {
            trackerService?.stopLocateMe()
        }

        trackerService?.applyStateBits()
        closeBottomSheet()

        val fm = activity.getSupportFragmentManager()
        val tx = fm.beginTransaction()
        val routeFrag: RouteSetupFragment = RouteSetupFragment()
        val args = Bundle()
        args.putParcelable("startPoint", startPoint)
        args.putBoolean("fetchStartName", fetchStartName)
        routeFrag.setArguments(args)
        // This tag is how findCalcRouteFragment and dismissCalcRouteFragment find the fragment
        // later.
        tx.add(R.id.map_fragment_container, routeFrag, "frag_calc_route_on_map")
        tx.commit()

        return true
    }

    fun startRouteBetween(
        startPoint: AGeoPoint,
        endPoint: AGeoPoint,
        fetchStartName: Boolean = true,
    ): Boolean {
        // Same sequence as startRouteFromPoint, but with an end point as well and fetchStartName
        // defaulting to true.
        if (!canCalculateRoute()) {
            return false
        }
        val trackerService = activity.getTrackingService()

        val state = trackerService?.state ?: 0
        if (Flags.hasFlag(state, 4096)) {
            trackerService?.stopLocateMe()
        }

        trackerService?.applyStateBits()
        closeBottomSheet()

        val fm = activity.getSupportFragmentManager()
        val tx = fm.beginTransaction()
        val routeFrag: RouteSetupFragment = RouteSetupFragment()
        val args = Bundle()
        args.putParcelable("startPoint", startPoint)
        args.putParcelable("endPoint", endPoint)
        args.putBoolean("fetchStartName", fetchStartName)
        routeFrag.setArguments(args)
        tx.add(R.id.map_fragment_container, routeFrag, "frag_calc_route_on_map")
        tx.commit()

        return true
    }

    fun canCalculateRoute(): Boolean {
        val trackerService = activity.getTrackingService()
        // No tracking service means no routing.
        if (trackerService == null) {
            return false
        }
        val state = trackerService.state
        // Any bit of this mask set in the tracking state blocks a new route.
        if (Flags.hasFlag(state, 1920)) {
            return false
        }

        // An active routing provider is required; routing proceeds if that provider reports itself
        // enabled, or otherwise if the device is online.
        val hooks = ProviderRegistry.getActiveProvider(appContext) ?: return false

        return hooks.isEnabled() || NetworkUtils.isOnline(appContext)
    }

    fun dismissCalcRouteFragment(): Boolean {
        val fm = activity.getSupportFragmentManager()
        val currentFrag = fm.findFragmentByTag("frag_calc_route_on_map")
        if (currentFrag != null) {
            val routeSetupFragment = currentFrag as RouteSetupFragment
            // A back step first closes an open detail view inside the setup fragment; only when
            // there is none is the fragment itself removed. Either way it counts as handled.
            if (routeSetupFragment.closeDetailFragments()) {
                return true
            }
            val tx = fm.beginTransaction()
            tx.remove(currentFrag)
            tx.commit()

            return true
        }
        return false
    }

    // --- Mode starters ---

    fun startNewRouteEditor() {
        // Every mode starter closes the sheet first and keeps its callback, which is what
        // isRouteActive and isMeasureActive read.
        closeBottomSheet()
        val rc = EditRouteMode(activity)
        rc.startActionMode()
        routeCallback = rc
    }

    fun startMeasure(routeId: Long = -1L) {
        closeBottomSheet()
        // Measurement also closes open panels, which the route editor starters do not.
        activity.closeOpenPanels()
        val mc = MeasureActionModeCallback(activity, routeId)
        mc.startActionMode()
        measureCallback = mc
    }

    fun startRouteEditor(routeId: Long) {
        closeBottomSheet()
        val rc = EditRouteMode(activity, routeId)
        rc.startActionMode()
        routeCallback = rc
    }

    fun startMeasureForWayPoints(wpIds: LongArray) {
        closeBottomSheet()
        val mc = MeasureActionModeCallback(activity, -1L, wpIds)
        mc.startActionMode()
        measureCallback = mc
    }

    /**
     * The cache is cleared before the lookup, so even when no fragment exists later calls do not
     * reuse a stale reference. The local variable shadows the field.
     */
    fun removeNavigationFragment() {
        val fm = activity.getSupportFragmentManager()
        val ft = fm.beginTransaction()
        this.navSupsFragment = null
        val navSupsFragment =
            fm.findFragmentByTag("frag_nav_sups_on_map") as ImportTaskFragment?
        if (navSupsFragment != null) {
            // The fragment is released before it is removed from the manager.
            navSupsFragment.release()
            ft.remove(navSupsFragment)
            ft.commit()
        }
    }

    fun showNavigationFragment() {
        val fm = activity.getSupportFragmentManager()
        // An existing fragment under the tag is adopted into the cache, not added again, so
        // repeated calls never stack navigation fragments.
        var navFrag = fm.findFragmentByTag("frag_nav_sups_on_map")
        val ft = fm.beginTransaction()

        if (navFrag == null) {
            navFrag = ImportTaskFragment()

            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity)
            // The default true matches the one used when the preference changes.
            navFrag.setShowInstructions(sharedPreferences.getBoolean("cb_nav_show_instructions", true))

            navSupsFragment = navFrag
            ft.add(R.id.map_fragment_container, navFrag, "frag_nav_sups_on_map")
            ft.commit()
        } else {
            navSupsFragment = navFrag as ImportTaskFragment?
        }
    }

    fun startWaypointEditMode() {
        closeBottomSheet()
        editActionMode =
            activity.startSupportActionMode(WayPointEditActionMode(activity))
    }

    /**
     * Returns true whenever navigation is running, even if no navigation fragment is found to
     * advance; rerouteNavigation works the same way.
     */
    fun advanceNavigation(): Boolean {
        if (isNavigationRunning()) {
            val navFrag = activity.getSupportFragmentManager()
                .findFragmentByTag("frag_nav_sups_on_map") as ImportTaskFragment?
            navFrag?.advance()
            return true
        }
        return false
    }

    fun startTrimBox(boundingBox: RectF? = null) {
        closeBottomSheet()
        trimBoxActionMode =
            activity.startSupportActionMode(TrimBBoxActionMode(activity, boundingBox))
        // The map is redrawn so that the trim box appears at once.
        mapView.refresh()
    }

    fun rerouteNavigation(): Boolean {
        if (isNavigationRunning()) {
            val navImportTaskFragment = activity.getSupportFragmentManager()
                .findFragmentByTag("frag_nav_sups_on_map") as ImportTaskFragment?
            navImportTaskFragment?.reroute()
            return true
        }
        return false
    }

    fun finishTrimBoxMode() {
        trimBoxActionMode?.let {
            it.finish()
            trimBoxActionMode = null
        }
    }

    fun startAddWaypointMode() {
        closeBottomSheet()
        // The callback is stored before the mode starts, so refreshCoordProvider can reach it
        // later.
        addWaypointCallback = WayPointActionMode(activity)
        addWaypointActionMode =
            activity.startSupportActionMode(addWaypointCallback!!)
    }

    /**
     * The waypoint edit mode is not counted here; isEditActionActive reports it separately.
     */
    fun isAnyModeActive(): Boolean {
        return isAddWaypointActive() || isRouteActive() || isMeasureActive() || isTrimBoxActive()
    }

    fun isEditActionActive(): Boolean {
        return editActionMode != null
    }

    /**
     * Adds the first selected waypoint to the active route editor or measurement.
     */
    override fun dispatch(
        itemType: RouteChangeListener.RouteType,
        resId: Int,
        vararg selectedIDs: Long
    ) {
        // itemType is not used; resId chooses the receiver, and each branch acts only while its
        // mode is active.
        when (resId) {
            // The ids are resolved through the waypoint repository, and only the first waypoint
            // found is routed to; an empty or null result changes nothing.
            24 -> {
                routeCallback?.let {
                    if (it.isActive) {
                        val wpList =
                            (WayPointRepository.getOrCreate(appContext) as WayPointRepository).getWayPointsByIds(
                                selectedIDs
                            )
                        if (wpList?.isNotEmpty() == true) {
                            it.routeToWayPoint(wpList.first())
                        }
                    }
                }
            }
            // Measurement adds the first resolved waypoint's location as a new point.
            2318 -> {
                measureCallback?.let {
                    if (it.isActive) {
                        val wpList =
                            (WayPointRepository.getOrCreate(appContext) as WayPointRepository).getWayPointsByIds(
                                selectedIDs
                            )
                        if (wpList?.isNotEmpty() == true) {
                            it.addPoint(wpList.first().getGeoPoint())
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle results from [ExpandableListViewDialogFragment] dialogs.
     */
    fun onDialogResult(
        requestCode: Int,
        selected: ExpandableListViewDialogFragment.RetValue,
        intent: Intent?,
    ) {
        // selected must be a MeasureActionModeCallback.RetValueUnit, or the cast throws. Both
        // request codes are ignored while no measurement exists.
        when (requestCode) {
            4565 -> {
                measureCallback?.let { measureCallback ->
                    measureCallback.pathCalculator = (selected as MeasureActionModeCallback.RetValueUnit).unit.let {
                        // Any unit other than CUSTOM gets a formatter style; CUSTOM stores null.
                        // The views are then refreshed so the new unit shows at once.
                        if (it != Measure.MeasureUnit.CUSTOM)
                            UnitFormatter.Style(it)
                        else
                            null
                    }
                    measureCallback.updateValueViews()
                }
            }

            // Same as the path case, but for the area calculator.
            4566 -> {
                measureCallback?.let { measureCallback ->
                    measureCallback.areaCalculator = (selected as MeasureActionModeCallback.RetValueUnit).unit.let {
                        if (it != Measure.MeasureUnit.CUSTOM)
                            UnitFormatter.Style(it)
                        else
                            null
                    }
                    measureCallback.updateValueViews()
                }
            }
        }
    }

    companion object {
        /**
         * Bundle keys shared by saveState and restoreState; changing one breaks restoring state
         * saved earlier.
         */
        private const val STATE_AM_TRIMBBOX = "am.trimbbox.active"
        private const val STATE_AM_ADDWAYPOINT = "am.addwp.active"
        private const val STATE_AM_ROUTE = "am.route.active"
        private const val STATE_AM_ROUTE_ID = "am.route.route_id"
        /**
         * Preference keys that onPreferenceChanged reacts to.
         */
        private const val COORD_FORMAT = "pref_def_coord_format"
        private const val COORD_REF = "pref_def_coord_ref"
        /**
         * Overlay ids passed to the overlay manager for the activity and lookup checks in the
         * touch handlers.
         */
        private const val LAYER_ID_TRACKS = 3
        private const val LAYER_ID_ROUTES = 10
        private const val LAYER_ID_SHAPE_STRINGS = 27
        private const val LAYER_ID_NAV_POI = 29
    }
}
