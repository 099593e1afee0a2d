/*
 * Creates, tracks and removes the layers drawn on a TiledMapView, with one nullable field per
 * layer kind, keyed by the integer codes in OVERLAY_TYPES. getOrCreateOverlay builds a layer the
 * first time it is asked for, styles it from the default SharedPreferences and attaches it to
 * mapView. removeOverlay detaches a layer and clears its field, so the next request builds a fresh
 * one. Three layers are kept on the optional overlayHolder instead of in fields here. typeFor maps
 * a layer's exact class back to its code, which lets saveOverlays and restoreOverlays round-trip
 * the open layers through a Bundle and lets updateOverlaysForFlags prune layers from tracking
 * state flags, while preference, route, waypoint and location callbacks update whichever layers
 * exist; release drops the listeners added on construction and on first creation of the waypoint
 * and track layers.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.layers.BBoxLayer
import com.miberen.mapapp.layers.BitmapLayer
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.layers.TargetLocationLayer as GotoOverlay
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.MyLocationLayer
import com.miberen.mapapp.layers.RectSelectionLayer
import com.miberen.mapapp.layers.ScaleBarLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.layers.WayPointLayer
import com.miberen.mapapp.layers.WaypointLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.navigation.NavigationUpdateInfo
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.map.layers.CenterCoordinatesLayer
import app.map.layers.SearchResultsOverlay
import overlays.TrackPointsOverlay
import app.map.layers.WayPointOverlay
import overlays.WayPointTextLayer
import routing.RouteAlternativesOverlay
import routing.ShapeStrings
import app.util.AppLog
import app.util.Flags

/**
 * Owns the overlay layers of one mapView. Construction registers the instance as a preference
 * listener at once, so each instance needs a matching release call. overlayHolder is optional:
 * when it is null, getOrCreateOverlay returns null for the features, route navigation and BARCHART
 * layers, and isOverlayActive reports them inactive.
 */
class MapOverlayManager(
    ctx: Context,
    private val mapView: TiledMapView,
    private val overlayHolder: FeaturesViewModel? = null
) : RouteChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val appContext: Context = ctx.applicationContext
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    init {
        // Registering in init means preference edits reach existing layers from construction on;
        // release is the only place that unregisters it.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * One slot per layer kind. Null means the layer was never created or was removed. The
     * OVERLAY_TYPES branch in getOrCreateOverlay that fills a slot, and the branch in
     * removeOverlay that empties it, define which layer the slot holds.
     */
    private var accuracyOverlay: CrosshairLayer? = null
    private var waypointOverlay: WayPointOverlay? = null
    private var trackOverlay: TrackLayer2? = null
    private var liveTrackOverlay: LocationLayer? = null
    private var locationOverlay: MyLocationLayer? = null
    private var gotoOverlay: GotoOverlay? = null
    private var routeOverlay: P2PRouteOverlay? = null
    private var navOverlay: RouteAlternativesOverlay? = null
    private var arrowOverlay: ScaleBarLayer? = null
    private var gridOverlay: CoordinateLayer? = null
    private var imageOverlay: BitmapLayer? = null
    private var bboxLabelOverlay: CityLabelLayer? = null
    private var centerCoordsOverlay: CenterCoordinatesLayer? = null
    private var surfaceOverlay: BBoxLayer? = null
    private var bboxOverlay: RectSelectionLayer? = null
    private var markerOverlay: WayPointLayer? = null
    private var routePreviewOverlay: RouteEditOverlay? = null
    private var trackPointsOverlay: TrackPointsOverlay? = null
    private var scaleOverlay: WaypointLayer? = null
    private var infoOverlay: MeasureOverlay? = null
    private var compassOverlay: SearchResultsOverlay? = null
    private var cacheOverlay: LabelLayer? = null

    /**
     * Guards that keep each repository listener from being added twice, however often the waypoint
     * or track layer is rebuilt; navListenerRegistered covers WayPointRepository and
     * gpsListenerRegistered covers TrackDatabase, and release resets both.
     */
    private var navListenerRegistered = false
    private var gpsListenerRegistered = false

    /**
     * Millisecond timestamp of the last pruning in updateWaypointIfDue. Because it starts at 0,
     * the first check sees the whole epoch as elapsed time, which always exceeds the 10000 ms
     * limit.
     */
    private var lastWaypointUpdate: Long = 0L

    /**
     * Integer code for each layer kind. The codes are written into the saved Bundle list and into
     * each layer's state key, so changing a value stops state saved under the old value from being
     * restored. NONE is what typeFor returns for a class it does not list.
     */
    object OVERLAY_TYPES {
        const val ALT_ORIGIN = 1
        const val WAY_POINT = 2
        const val TRACK = 3
        const val LIVE_TRACK = 5
        const val LOCATION = 6
        const val GOTO_POINT = 7
        const val SURFACE_OVERLAY = 14
        const val BBOX = 15
        const val P2P_ROUTE_PREVIEW = 9
        const val P2P_ROUTE = 10
        const val SCALEBAR = 11
        const val COORDS_GRID = 12
        const val MRKR_OVERLAY = 24
        const val SCALE_OVERLAY = 25
        const val INFO_OVERLAY = 26
        const val FEATURES_OVERLAY = 27
        const val COMPASS_OVERLAY = 28
        const val ROUTE_NAV = 29
        const val ROUTE_ALT = 30
        const val BARCHART = 31
        const val IMAGE_OVERLAY = 101
        const val BBOX_LABEL = 102
        const val CENTER_COORDS = 103
        const val CACHE_OVERLAY = 104
        const val TP_OVERLAY = 105

        const val NONE = -1
    }

    /**
     * Adds this manager as a listener on the TrackDatabase instance, only once. It is called when
     * the track layer is first built.
     */
    private fun registerLocationListener() {
        if (!gpsListenerRegistered) {
            TrackDatabase.getOrCreate(appContext).addListener(this)
            gpsListenerRegistered = true
        }
    }

    /**
     * Adds this manager, a RouteChangeListener, to the WayPointRepository instance, only once. It
     * is called when the waypoint layer is first built.
     */
    private fun registerNavListener() {
        if (!navListenerRegistered) {
            WayPointRepository.getOrCreate(appContext).addListener(this)
            navListenerRegistered = true
        }
    }

    /**
     * Replaces the live track layer with the other style when pref_live_track_style_type_bc no
     * longer matches its class: true calls for TrackDirectionOverlay and false for
     * LiveTrackOverlay. Example: the flag turns true while a LiveTrackOverlay is shown, so that
     * layer is removed and a new TrackDirectionOverlay is built and moved to the top. Without a
     * live track layer nothing happens, and the style is then chosen when the layer is created.
     */
    private fun updateLiveTrackStyle() {
        liveTrackOverlay?.also { oldOne ->
            val isBc = preferences.getBoolean("pref_live_track_style_type_bc", false)
            val res: Resources = appContext.resources
            // && binds tighter than ||, so this condition is a style mismatch in either direction.
            if (!isBc && oldOne is TrackDirectionOverlay || isBc && oldOne is LiveTrackOverlay) {
                mapView.removeLayer(oldOne)
                // The replacement is built from current preferences only; nothing is carried over
                // from the removed layer in this method.
                liveTrackOverlay = createLiveTrackStyle(res).also {
                    mapView.moveLayerToTop(it)
                }
            }
        }
    }

    /**
     * Builds a live track layer in the style chosen by pref_live_track_style_type_bc, coloured
     * from pref_live_track_style_color or else the live_track_line colour. The direction style
     * receives the screen density. The line style receives a width from MapStyleDefaults and the
     * start-icon preference. The method neither attaches nor stores the layer; both callers do
     * that themselves.
     */
    private fun createLiveTrackStyle(res: Resources): LocationLayer {
        val isBc = preferences.getBoolean("pref_live_track_style_type_bc", false)
        val color =
            preferences.getInt("pref_live_track_style_color", ContextCompat.getColor(appContext, ColorIds.live_track_line))
        return if (isBc) {
            TrackDirectionOverlay(
                appContext,
                color,
                res.displayMetrics.density,
                WaypointIconFactory.TrackIconType.TrackStart
            )
        } else {
            val lineWidth =
                MapStyleDefaults.getLiveTrackLineWidth(appContext, preferences)
            LiveTrackOverlay(appContext, color, lineWidth, WaypointIconFactory.TrackIconType.TrackStart).apply {
                setShowStartIcon(preferences.getBoolean("pref_live_track_style_show_start_icon", true))
            }
        }
    }

    /**
     * Bundle key for one layer's saved state; type 3 gives "layer3". saveOverlays and
     * restoreOverlays must build keys the same way, or restored layers find no state.
     */
    private fun layerKey(type: Int) = "layer$type"

    /**
     * Maps a size preference to a dimension: "small" and "large" pick their own resources. Any
     * other value gives text_size_normal, including a missing key that falls back to the default.
     */
    private fun getTextSizeDimen(key: String, default: String = "normal"): Float {
        val resources = appContext.resources
        return when (preferences.getString(key, default)) {
            "small" -> resources.getDimension(R.dimen.text_size_small)
            "large" -> resources.getDimension(R.dimen.text_size_large)
            else -> resources.getDimension(R.dimen.text_size_normal)
        }
    }

    /**
     * Prunes the waypoint layer at the end of updateOverlaysForFlags. If the layer holds both
     * marked and unmarked waypoints and more than 10000 ms have passed since the last pruning,
     * only the unmarked ones are dropped and the time is stamped; for example, 12000 ms after the
     * last pruning they are dropped. In every other case the whole waypoint layer is removed. The
     * method returns false only when there is no waypoint layer, and true otherwise, which asks
     * the caller to refresh.
     */
    private fun updateWaypointIfDue(): Boolean {
        val mo = waypointOverlay ?: return false
        val now = System.currentTimeMillis()
        val diff = (now - lastWaypointUpdate)

        if (mo.hasUnmarkedWayPoint() && mo.hasMarkedWayPoint() && diff > 10000) {
            mo.removeUnmarked()
            lastWaypointUpdate = now
            return true
        }
        removeOverlay(OVERLAY_TYPES.WAY_POINT)
        return true
    }

    /**
     * True unless the layer's exact class maps to ALT_ORIGIN, SCALEBAR or P2P_ROUTE_PREVIEW.
     * Classes that typeFor does not list map to NONE and so count as not excluded.
     */
    private fun isNotExcluded(ml: MapLayer) = !EXCLUDED_OVERLAY_TYPES.contains(typeFor(ml::class.java))

    /**
     * Passes navigation info to the route navigation layer held in overlayHolder when both exist;
     * this method never creates that layer.
     */
    fun onNavigationUpdate(info: NavigationUpdateInfo) {
        overlayHolder?.store?.also {
            it.updateNavInfo(info)
            info.active
        }
    }

    /**
     * Undoes the listener registration made in init and on waypoint or track layer creation. The
     * repositories are reached through their nullable value accessor with ?., so no instance is
     * requested here. The flags are reset, so a later layer creation registers again.
     */
    fun release() {
        if (navListenerRegistered) {
            WayPointRepository.value?.removeListener(this)
            navListenerRegistered = false
        }
        if (gpsListenerRegistered) {
            TrackDatabase.value?.removeListener(this)
            gpsListenerRegistered = false
        }
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Moves the route marker only while the route layer exists and is visible; a hidden or missing
     * route layer ignores the point.
     */
    fun updateRoutePoint(newRoutePoint: AGeoPoint) {
        routeOverlay?.also { ro ->
            if (ro.visible) {
                ro.setMarkerPoint(newRoutePoint)
            }
        }
    }

    /**
     * Detaches the layer of the given code from mapView and clears the slot that held it, so the
     * next getOrCreateOverlay builds a new one. Most branches return early when the slot is
     * already empty, which skips the refresh. Elsewhere refresh takes the result of removeLayer,
     * and mapView is refreshed once at the end only if a removal reported true. Codes with no
     * branch, NONE among them, do nothing.
     */
    fun removeOverlay(type: Int) {
        var refresh = false
        when (type) {
            OVERLAY_TYPES.ALT_ORIGIN -> {
                accuracyOverlay?.also {
                    // The crosshair is hidden before it is taken off the map.
                    it.visible = false
                    refresh = mapView.removeLayer(it)
                    accuracyOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.WAY_POINT -> {
                waypointOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    it.onAttach()
                    waypointOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.TRACK -> {
                trackOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    it.onAttach()
                    trackOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.LIVE_TRACK -> {
                liveTrackOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    it.onAttach()
                    liveTrackOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.LOCATION -> {
                locationOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    it.onAttach()
                    locationOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.GOTO_POINT -> {
                gotoOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    gotoOverlay = null
                }
            }
            OVERLAY_TYPES.SURFACE_OVERLAY -> {
                surfaceOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    surfaceOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.BBOX -> {
                bboxOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    bboxOverlay = null
                } ?: return
            }
            // The preview, ROUTE_NAV and ROUTE_ALT branches do not store the result of
            // removeLayer, so removing only one of these layers does not refresh mapView here.
            OVERLAY_TYPES.P2P_ROUTE_PREVIEW -> {
                routePreviewOverlay?.also {
                    mapView.removeLayer(it)
                    it.onAttach()
                    routePreviewOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.P2P_ROUTE -> {
                routeOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    routeOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.SCALEBAR -> {
                arrowOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    arrowOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.COORDS_GRID -> {
                gridOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    gridOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.MRKR_OVERLAY -> {
                markerOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    markerOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.SCALE_OVERLAY -> {
                scaleOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    scaleOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.INFO_OVERLAY -> {
                infoOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    it.onAttach()
                    infoOverlay = null
                } ?: return
            }
            // Layers kept in overlayHolder are cleared on the holder itself; with no holder this
            // branch does nothing.
            OVERLAY_TYPES.FEATURES_OVERLAY -> {
                overlayHolder?.let { holder ->
                    holder.featuresOverlay?.also {
                        refresh = mapView.removeLayer(it)
                        holder.featuresOverlay = null
                    } ?: return
                }
            }
            OVERLAY_TYPES.COMPASS_OVERLAY -> {
                compassOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    compassOverlay = null
                } ?: return
            }
            // A missing holder and an empty store both return early without a refresh.
            OVERLAY_TYPES.ROUTE_NAV -> {
                @Suppress("NAME_SHADOWING")
                overlayHolder?.also { overlayHolder ->
                    overlayHolder.store?.also {
                        mapView.removeLayer(it)
                        it.onAttach()
                        overlayHolder.store = null
                    } ?: return
                } ?: return
            }
            OVERLAY_TYPES.ROUTE_ALT -> {
                navOverlay?.also {
                    mapView.removeLayer(it)
                    it.onAttach()
                    navOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.BARCHART -> {
                @Suppress("NAME_SHADOWING")
                overlayHolder?.also { overlayHolder ->
                    overlayHolder.closeable?.also {
                        refresh = mapView.removeLayer(it)
                        overlayHolder.closeable = null
                    } ?: return

                } ?: return
            }
            OVERLAY_TYPES.IMAGE_OVERLAY -> {
                imageOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    it.onAttach()
                    imageOverlay = null
                } ?: return
            }
            OVERLAY_TYPES.BBOX_LABEL -> {
                bboxLabelOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    bboxLabelOverlay = null
                }
            }
            OVERLAY_TYPES.CENTER_COORDS -> {
                centerCoordsOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    centerCoordsOverlay = null
                }
            }
            OVERLAY_TYPES.CACHE_OVERLAY -> {
                cacheOverlay?.also {
                    refresh = mapView.removeLayer(it)
                    cacheOverlay = null
                } ?: return
            }
            // Unlike the other branches, this one clears the slot even when it was already empty.
            OVERLAY_TYPES.TP_OVERLAY -> {
                trackPointsOverlay?.also {
                    refresh = mapView.removeLayer(it)
                }
                trackPointsOverlay = null
            }
        }

        if (refresh) mapView.refresh()
    }

    /**
     * The overlays on the map that the user can toggle.
     */
    val allOverlays: List<MapLayer>
        get() = (mapView.mapOverlays + mapView.viewOverlays).filter { isNotExcluded(it) }

    /**
     * Rebuilds the layers listed under "overlays" in savedInstanceState, in saved order, and hands
     * each its own state under layerKey(type). getOverlay creates and attaches each missing layer
     * first, so restoreState acts on a layer that getOrCreateOverlay has attached.
     */
    fun restoreOverlays(ctx: Context, savedInstanceState: Bundle) {
        savedInstanceState.getIntegerArrayList("overlays")?.also {
            for (type in it) {
                // Codes that getOrCreateOverlay cannot build, such as holder-backed ones without
                // overlayHolder, are skipped.
                val overlay = getOverlay(type) ?: continue
                overlay.restoreState(ctx, savedInstanceState, layerKey(type))

                // Track layers restore only their ids, so the tracks are reloaded from
                // TrackDatabase and added with the colour for their position. The first id uses
                // pref_track_style_color and the second uses track_color_2. Ids of -1, and ids the
                // database does not return, are skipped but still use up an index.
                if (overlay is TrackLayer2) {
                    overlay.restoredIds?.also { ids ->
                        val db = TrackDatabase.getOrCreate(ctx)
                        ids.indices.forEach { idx ->
                            val trackId = ids[idx]
                            if (trackId != -1L) {
                                db.getTrack(trackId)?.also { t ->
                                    overlay.addTrack(t, trackColor(preferences, ctx, idx))
                                }
                            }
                        }
                    }
                }
            }
        }

        // Layers already held in overlayHolder are attached to mapView again: the features and
        // BARCHART layers at the ground level, and the navigation route moved to the top.
        overlayHolder?.also { holder ->
            holder.featuresOverlay?.also {
                mapView.addLayerAt(it, TiledMapView.OverlayLevel.GROUND)
            }
            holder.closeable?.also {
                mapView.addLayerAt(it, TiledMapView.OverlayLevel.GROUND)
            }
            holder.store?.also {
                mapView.moveLayerToTop(it)
            }
        }
    }

    /**
     * Writes the code of each layer on the map into "overlays" and lets each layer save its state
     * under layerKey(type). mapOverlays are listed before viewOverlays, which sets the order in
     * which restoreOverlays rebuilds them.
     */
    fun saveOverlays(outState: Bundle) {
        val tmpList = ArrayList<MapLayer>().apply {
            addAll(mapView.mapOverlays)
            addAll(mapView.viewOverlays)
        }

        val ids = ArrayList<Int>()
        for (ml in tmpList) {
            // Crosshair, scale bar and bitmap layers are never saved, so a restore does not
            // recreate them. Like typeFor, this test compares exact classes.
            if (ml::class.java == CrosshairLayer::class.java || ml::class.java == ScaleBarLayer::class.java) {
                continue
            } else if (ml::class.java == BitmapLayer::class.java) {
                continue
            }
            val type = typeFor(ml::class.java)
            // Layers whose class typeFor does not list give NONE and are left out of both the list
            // and the Bundle.
            if (type != OVERLAY_TYPES.NONE) {
                ml.saveState(outState, layerKey(type))
                ids.add(type)
            }
        }
        outState.putIntegerArrayList("overlays", ids)
    }

    /**
     * Shows or hides a layer. Disabling the bitmap image layer removes it from the map entirely
     * and returns true. Every other call only sets visible, refreshes mapView and returns false. A
     * null layer returns false and changes nothing.
     */
    fun setOverlayEnabled(l: MapLayer?, enabled: Boolean): Boolean {
        if (l == null) return false

        if (!enabled) {
            val key = typeFor(l::class.java)
            if (key == OVERLAY_TYPES.IMAGE_OVERLAY) {
                removeOverlay(key)
                return true
            }
        }

        l.visible = enabled
        mapView.refresh()
        return false
    }

    /**
     * Reacts to a change of the tracking state, a bit set tested with Flags.hasFlag. Three
     * independent groups each either update their layer or drop it: the live track by 128, 256 and
     * 2, the goto target by 512 and 16, and the route marker by 1024 and 32. With 4096 the method
     * only makes sure the location layer exists. The getOverlay calls whose result is ignored are
     * there to create the location layer if it is missing.
     */
    fun onTrackingUpdate(trackingBinder: TrackingService.TrackingBinder?, updateState: Int, changeDetail: Int) {
        // With 128 set, the live track layer is created if needed and asked to fetch its data; the
        // as? cast skips the fetch when the layer is not a LiveTrackOverlay.
        if (Flags.hasFlag(updateState, 128)) {
            val liveTrackLayer = getOverlay(OVERLAY_TYPES.LIVE_TRACK) as? LiveTrackOverlay
            liveTrackLayer?.fetchTrackDataAsync()

            getOverlay(OVERLAY_TYPES.LOCATION)

        } else if (Flags.hasFlag(updateState, 256)) {
            (getOverlay(OVERLAY_TYPES.LIVE_TRACK) as? LiveTrackOverlay)?.onTrackPaused()
        } else if (!Flags.hasFlag(updateState, 2)) {
            // When none of 128, 256 and 2 is set, the live track layer is removed if present.
            if (isOverlayActive(OVERLAY_TYPES.LIVE_TRACK)) {
                removeOverlay(OVERLAY_TYPES.LIVE_TRACK)
            }
        }

        if (Flags.hasFlag(updateState, 512)) {
            if (trackingBinder != null) {
                try {
                    // The binder is a remote interface, so a RemoteException is logged and the
                    // rest of this update still runs.
                    val gotoLocation = trackingBinder.getGotoLocation()
                    val targetLabel = trackingBinder.getTargetLabel()
                    // Only a location that has a label updates the target; if either is null, the
                    // goto layer is neither touched nor created.
                    if (gotoLocation != null && targetLabel != null) {
                        (getOverlay(OVERLAY_TYPES.GOTO_POINT) as GotoOverlay).setTarget(gotoLocation, targetLabel)
                    }
                    getOverlay(OVERLAY_TYPES.LOCATION)
                } catch (re: RemoteException) {
                    AppLog.logError(re)
                }
            }
        } else if (!Flags.hasFlag(updateState, 16)) {
            // When neither 512 nor 16 is set, the goto layer is removed if present.
            if (isOverlayActive(OVERLAY_TYPES.GOTO_POINT)) {
                removeOverlay(OVERLAY_TYPES.GOTO_POINT)
            }
        }

        // With 1024 set, the route marker follows the binder's route point, and getOverlay creates
        // the route layer if it is missing.
        if (Flags.hasFlag(updateState, 1024)) {
            if (trackingBinder != null) {
                try {
                    trackingBinder.getRoutePoint()?.also { routePoint ->
                        (getOverlay(OVERLAY_TYPES.P2P_ROUTE) as P2PRouteOverlay?)?.setMarkerPoint(routePoint)
                    }
                } catch (re: RemoteException) {
                    AppLog.logError(re)
                }
            }
        } else if (!Flags.hasFlag(updateState, 32)) {
            // When neither 1024 nor 32 is set, an existing route layer keeps its line but loses
            // its marker point.
            if (isOverlayActive(OVERLAY_TYPES.P2P_ROUTE)) {
                (getOverlay(OVERLAY_TYPES.P2P_ROUTE) as P2PRouteOverlay).setMarkerPoint(null)
            }
        }

        if (Flags.hasFlag(updateState, 4096)) {
            getOverlay(OVERLAY_TYPES.LOCATION)
        }

        // A state of exactly 0 clears the orientation of an existing location layer without
        // removing the layer.
        if (updateState == 0) {
            locationOverlay?.setOrientation(null)
        }
    }

    /**
     * Only waypoint changes are handled. Each changed id is reloaded into the waypoint layer, and
     * mapView refreshes once after the batch. An empty array does nothing. Without a waypoint
     * layer only the refresh happens.
     */
    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        when (type) {
            RouteChangeListener.RouteType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    ids.forEach { addWaypoint(appContext, it) }
                    mapView.refresh()
                }
            }
            else -> {}
        }
    }

    /**
     * Deleted waypoints are removed by id, and deleted tracks are removed as segments of the track
     * layer if there is one; other route types are ignored.
     */
    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {
        when (type) {
            RouteChangeListener.RouteType.WAYPOINT -> {
                if (ids.isNotEmpty()) removeWaypoints(ids.toList())
            }
            RouteChangeListener.RouteType.TRACK -> {
                trackOverlay?.removeSegments(ids)
            }
            else -> {}
        }
    }

    /**
     * Removes every layer that the given tracking state does not call for. Each flag test adds a
     * layer, plus the location layer, to a keep set, and the excluded types are always kept. Every
     * layer on the map whose code is not kept is then removed, and the waypoint layer gets its own
     * pruning last. The method is synchronized with getOrCreateOverlay, so no layer is created
     * through that method in the middle of the sweep.
     */
    @Synchronized
    fun updateOverlaysForFlags(updateState: Int) {
        var wpOverlayVisible = false
        var needsRefresh = false
        val keepVisible = HashSet<Int>()

        // 528 is 512 plus 16, the two values onTrackingUpdate tests for the goto layer. Likewise
        // 130 pairs 128 and 2 for the live track, 1056 pairs 1024 and 32 for the route, and 2112
        // is 2048 plus 64.
        if (Flags.hasFlag(updateState, 528)) {
            keepVisible.add(OVERLAY_TYPES.GOTO_POINT)
            keepVisible.add(OVERLAY_TYPES.LOCATION)
        }

        if (Flags.hasFlag(updateState, 130)) {
            keepVisible.add(OVERLAY_TYPES.LIVE_TRACK)
            keepVisible.add(OVERLAY_TYPES.LOCATION)
        }

        if (Flags.hasFlag(updateState, 1056)) {
            keepVisible.add(OVERLAY_TYPES.P2P_ROUTE)
            keepVisible.add(OVERLAY_TYPES.LOCATION)
        }

        if (Flags.hasFlag(updateState, 2112)) {
            keepVisible.add(OVERLAY_TYPES.ROUTE_NAV)
            keepVisible.add(OVERLAY_TYPES.LOCATION)
        }

        // Crosshair, scale bar and route preview are never removed by this sweep.
        keepVisible.addAll(EXCLUDED_OVERLAY_TYPES)
        // The loop walks a copy because removeOverlay takes layers off mapView while the loop
        // runs.
        val tmpList = ArrayList<MapLayer>().apply {
            addAll(mapView.mapOverlays)
            addAll(mapView.viewOverlays)
        }
        for (ml in tmpList) {
            val type = typeFor(ml::class.java)

            // handle the Waypoints overlays after everything else
            if (type == OVERLAY_TYPES.WAY_POINT) {
                wpOverlayVisible = true
                continue
            }

            // A layer whose class maps to NONE passes through removeOverlay without being removed.
            if (!keepVisible.contains(type)) {
                removeOverlay(type)
                needsRefresh = true
            }
        }

        // Runs only if a waypoint layer was found on the map, whatever the flags are.
        if (wpOverlayVisible) {
            val updated = updateWaypointIfDue()
            needsRefresh = needsRefresh || updated
        }

        if (needsRefresh) mapView.refresh()
    }

    /**
     * Title for a layer in the UI. The layer's own description wins; only when it is null is a
     * name picked by layer code. A null layer, and any code without a case, give the app's map
     * string.
     */
    fun getOverlayTitle(ctx: Context, ml: MapLayer?): String {
        return if (ml == null) TextHelper.getAppString(ctx, R.string.map)
        else {
            ml.getDescription2(ctx) ?: run {
                when (typeFor(ml::class.java)) {
                    OVERLAY_TYPES.WAY_POINT -> {
                        ctx.getString(R.string.waypoints) + " (${(ml as WayPointOverlay).getWayPointCount()})"
                    }
                    // Counts appear only when more than one track or segment is selected. For 1
                    // track in 3 segments, the title is the tracks string followed by the nTracks
                    // and nSegments plurals in parentheses; for 1 track in 1 segment it is just
                    // the track string.
                    OVERLAY_TYPES.TRACK -> {
                        ml as TrackLayer2
                        val trackCount = ml.selectedCount
                        val segmentCount = ml.segmentCount
                        if (trackCount > 1 || segmentCount > 1) {

                            val res = ctx.resources

                            val sb = StringBuilder(ctx.getString(R.string.tracks))
                            sb.append(" (")
                            sb.append(res.getQuantityString(R.plurals.nTracks, trackCount, trackCount))
                            if (segmentCount > 1) {
                                sb.append(", ")
                                sb.append(res.getQuantityString(R.plurals.nSegments, segmentCount, segmentCount))
                            }
                            sb.append(")")
                            sb.toString()

                        } else {
                            ctx.getString(R.string.track)
                        }
                    }
                    OVERLAY_TYPES.GOTO_POINT -> ctx.getString(R.string.goto_)
                    OVERLAY_TYPES.LIVE_TRACK -> ctx.getString(R.string.live_track)
                    OVERLAY_TYPES.LOCATION -> ctx.getString(R.string.my_position)
                    OVERLAY_TYPES.P2P_ROUTE, OVERLAY_TYPES.P2P_ROUTE_PREVIEW -> ctx.getString(R.string.route)
                    OVERLAY_TYPES.COORDS_GRID -> ctx.getString(R.string.map_grid)
                    OVERLAY_TYPES.BBOX -> "BBox"
                    OVERLAY_TYPES.IMAGE_OVERLAY -> "Surface Image"
                    OVERLAY_TYPES.CENTER_COORDS -> "Center Coords"
                    OVERLAY_TYPES.MRKR_OVERLAY, OVERLAY_TYPES.SCALE_OVERLAY -> ctx.getString(R.string.markers)
                    else -> {
                        TextHelper.getAppString(ctx, R.string.map)
                    }
                }
            }
        }
    }

    fun getWaypointLocationOverlay(): MyLocationLayer? = locationOverlay

    fun getMarkerOverlay(): WayPointLayer? = markerOverlay

    /**
     * Same as getOrCreateOverlay with a single null argument, so layers that read args, such as
     * the scale bar, fall back to their defaults.
     */
    fun getOverlay(type: Int): MapLayer? = getOrCreateOverlay(type, null)

    /**
     * Returns the layer for a code. On the first call it builds, styles and attaches the layer to
     * mapView; later calls return the existing one, and unknown codes give null. How a layer is
     * attached differs by type: some go to a fixed OverlayLevel, some are moved to the top and
     * some are only added, and this decides their drawing order.
     */
    @Synchronized
    fun getOrCreateOverlay(type: Int, vararg args: Any?): MapLayer? {
        val res = appContext.resources
        return when (type) {
            OVERLAY_TYPES.ALT_ORIGIN -> {
                // The crosshair is the only layer that refreshes mapView as soon as it is added.
                if (accuracyOverlay == null) {
                    accuracyOverlay =
                        CrosshairLayer(
                            appContext, res.getDimension(R.dimen.overlay_line_width),
                            ContextCompat.getColor(appContext, R.color.crosshair_color),
                            res.getDimension(R.dimen.crosshair_size),
                            Color.parseColor("#88ffffff")
                        ).also {
                            mapView.addLayer(it)
                            mapView.refresh()
                        }
                }
                accuracyOverlay
            }

            // Label options, label visibility and icon scale come from the wp.* preferences, the
            // same fields that onSharedPreferenceChanged updates later. The first build also
            // starts listening to the waypoint repository.
            OVERLAY_TYPES.WAY_POINT -> {
                if (waypointOverlay == null) {
                    val sizePref = getTextSizeDimen("wp.textsize", "normal")
                    waypointOverlay =
                        WayPointOverlay(
                            appContext, sizePref,
                        ).also {
                            it.labelConfig = WayPointOverlay.LabelConfig().apply {
                                this.coords = preferences.getBoolean("wp.coords", true)
                                this.bearing = preferences.getBoolean("wp.bear", false)
                                this.distance = preferences.getBoolean("wp.dist", false)
                            }
                            it.showLabels = preferences.getBoolean("wp.show_name", true)

                            it.iconScale = MapStyleDefaults.getWaypointScale(preferences)
                            it.style = WayPointOverlay.LabelStyle.Focused
                            mapView.moveLayerToTop(it)
                        }
                    registerNavListener()
                }
                return waypointOverlay
            }

            // Colour, width and end icons come from the pref_track_style_* preferences. Building
            // the layer registers the TrackDatabase listener once.
            OVERLAY_TYPES.TRACK -> {
                if (trackOverlay == null) {
                    val lineColor =
                        preferences.getInt("pref_track_style_color", ContextCompat.getColor(appContext, ColorIds.track_line))
                    val lineWidth: Float =
                        MapStyleDefaults.getTrackLineWidth(appContext, preferences)
                    trackOverlay = TrackLayer2(
                        appContext,
                        WaypointIconFactory.TrackIconType.TrackStart,
                        WaypointIconFactory.TrackIconType.TrackEnd,
                        lineColor, lineWidth
                    ).also {
                        it.setShowStart(preferences.getBoolean("pref_track_style_show_start_icon", true))
                        it.setShowEnd(preferences.getBoolean("pref_track_style_show_end_icon", true))
                        mapView.moveLayerToTop(it)
                        registerLocationListener()
                    }
                }

                return trackOverlay
            }

            // On every request an existing live track layer is checked against the style
            // preference and replaced if it no longer matches, so the returned layer may be a new
            // instance.
            OVERLAY_TYPES.LIVE_TRACK -> {
                if (liveTrackOverlay == null) {
                    liveTrackOverlay = createLiveTrackStyle(res).also {
                        mapView.moveLayerToTop(it)
                    }
                } else {
                    updateLiveTrackStyle()
                }
                liveTrackOverlay
            }

            // The location layer is placed at the TOPMOST level instead of being moved to the top,
            // and takes its marker size and colour from preferences.
            OVERLAY_TYPES.LOCATION -> {
                if (locationOverlay == null) {
                    locationOverlay = MyLocationLayer(appContext).apply {
                        setMarkerSize(MapStyleDefaults.getLocOverlayLineWidth(appContext, preferences))
                        setColor(
                            preferences.getInt(
                                "pref_loc_overlay_style_color",
                                ContextCompat.getColor(appContext, ColorIds.location_marker)
                            )
                        )
                        mapView.addLayerAt(this, TiledMapView.OverlayLevel.TOPMOST)
                    }
                }
                locationOverlay
            }

            OVERLAY_TYPES.GOTO_POINT -> {
                if (gotoOverlay == null) {
                    gotoOverlay = GotoOverlay(
                        appContext,
                        WaypointIconFactory.TrackIconType.TrackEnd,
                        ContextCompat.getColor(appContext, ColorIds.track_color_1),
                        res.getDimension(R.dimen.goto_marker_size),
                        true
                    ).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                gotoOverlay
            }

            // The preview keeps its instance across calls. If no RouteEditOverlay is found among
            // mapOverlays, the stored one is put back on top. The check goes by class, so any
            // RouteEditOverlay counts, not only this one.
            OVERLAY_TYPES.P2P_ROUTE_PREVIEW -> {
                var alreadyIn = false
                if (routePreviewOverlay != null) {
                    mapView.mapOverlays.forEach {
                        if (it is RouteEditOverlay) alreadyIn = true

                    }
                    // put the existing preview back on the map if it is no longer attached
                    if (!alreadyIn) routePreviewOverlay?.also { mapView.moveLayerToTop(it) }
                } else {
                    // The colour comes from pref_route_style_color through MapStyleDefaults, the
                    // same source the route layer below uses.
                    val themeColor = MapStyleDefaults.getOrCreate(appContext).getIntPref(
                        preferences,
                        "pref_route_style_color"
                    )
                    val lineWidth =
                        MapStyleDefaults.getRouteLineWidth(appContext, preferences)
                    routePreviewOverlay = RouteEditOverlay(appContext, themeColor, lineWidth, null, true).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                routePreviewOverlay
            }

            OVERLAY_TYPES.P2P_ROUTE -> {
                if (routeOverlay == null) {
                    val themeColor = MapStyleDefaults.getOrCreate(appContext).getIntPref(
                        preferences,
                        "pref_route_style_color"
                    )
                    val lineWidth =
                        MapStyleDefaults.getRouteLineWidth(appContext, preferences)
                    routeOverlay = P2PRouteOverlay(appContext, themeColor, lineWidth).apply {
                        setShowStartMarker(preferences.getBoolean("pref_route_style_show_start_icon", true))
                        setShowEndMarker(preferences.getBoolean("pref_route_style_show_end_icon", true))
                        mapView.moveLayerToTop(this)
                    }
                }
                routeOverlay
            }

            // The vertical distance can be passed as one Float argument; getOverlay passes a lone
            // null. For example, getOrCreateOverlay(SCALEBAR, 24f) uses 24, while
            // getOverlay(SCALEBAR) uses the scalebar_margin dimension. Once the layer is built,
            // later arguments are ignored.
            OVERLAY_TYPES.SCALEBAR -> {
                if (arrowOverlay == null) {
                    val distX = res.getDimensionPixelOffset(R.dimen.scalebar_offset)
                    val distY = (if (args.size == 1) args[0] as? Float else null)
                        ?: res.getDimension(R.dimen.scalebar_margin)
                    val recWidth = res.getDimension(R.dimen.scalebar_height)
                    // The dimension passed as font size depends on whether EdgeToEdgeHelper
                    // reports edge-to-edge mode.
                    val fontSize =
                        res.getDimension(if (EdgeToEdgeHelper.isEdgeToEdge()) R.dimen.overlay_padding else R.dimen.scalebar_margin)
                    arrowOverlay = ScaleBarLayer(appContext, distX, fontSize, distY, recWidth, 1)
                        .also {
                            mapView.addLayer(it)
                        }
                }
                arrowOverlay
            }

            // The grid format comes from list_gridoverlay_type, with latlon as the default. The
            // three setters take label size, line colour and line width from MapStyleDefaults, and
            // onSharedPreferenceChanged calls the same setters for the same keys.
            OVERLAY_TYPES.COORDS_GRID -> {
                if (gridOverlay == null) {
                    val format = MapStyleDefaults.getCoordinateFormat(
                        preferences.getString("list_gridoverlay_type", "latlon")
                    )
                    gridOverlay = CoordinateLayer(appContext, format).apply {
                        setOffsetX(MapStyleDefaults.getGridLabelSize(appContext, preferences))
                        setZone(MapStyleDefaults.getGridLineColor(appContext, preferences))
                        setOffsetY(MapStyleDefaults.getGridLineWidth(appContext, preferences))
                        mapView.addLayerAt(this, TiledMapView.OverlayLevel.GROUND)
                    }
                }
                gridOverlay
            }

            OVERLAY_TYPES.MRKR_OVERLAY -> {
                if (markerOverlay == null) {
                    // Marker callouts are offset by the mrkr.textsize dimension, normal by
                    // default.
                    val calloutOffset = getTextSizeDimen("mrkr.textsize")
                    markerOverlay =
                        WayPointLayer(
                            appContext,
                            ContextCompat.getColor(appContext, R.color.marker_color),
                            res.getDimension(R.dimen.marker_size),
                            calloutOffset,
                            appContext.getString(R.string.target),
                            appContext.getString(R.string.altitude),
                            appContext.getString(R.string.location)
                        ).also {
                            mapView.addLayerAt(it, TiledMapView.OverlayLevel.TOPMOST)
                        }
                }
                markerOverlay
            }

            OVERLAY_TYPES.SCALE_OVERLAY -> {
                if (scaleOverlay == null) {
                    scaleOverlay = WaypointLayer(appContext).also {
                        it.markerScale = MapStyleDefaults.getWaypointScale(preferences)
                        mapView.addLayerAt(it, TiledMapView.OverlayLevel.TOPMOST)
                    }
                }
                scaleOverlay
            }

            OVERLAY_TYPES.INFO_OVERLAY -> {
                if (infoOverlay == null) {
                    infoOverlay = MeasureOverlay(appContext, null).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                infoOverlay
            }

            // The features layer is stored in overlayHolder rather than in this manager and is
            // drawn at the ground level.
            OVERLAY_TYPES.FEATURES_OVERLAY -> {
                overlayHolder ?: return null
                if (overlayHolder.featuresOverlay == null) {
                    val l = GDFeaturesOverlay(appContext)
                    mapView.addLayerAt(l, TiledMapView.OverlayLevel.GROUND)
                    overlayHolder.featuresOverlay = l
                }
                overlayHolder.featuresOverlay
            }

            OVERLAY_TYPES.COMPASS_OVERLAY -> {
                if (compassOverlay == null) {
                    compassOverlay = SearchResultsOverlay(appContext).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                compassOverlay
            }

            // The navigation route layer lives in overlayHolder.store. Its colour and width come
            // from the pref_route_nav_style_* preferences.
            OVERLAY_TYPES.ROUTE_NAV -> {
                overlayHolder ?: return null
                if (overlayHolder.store == null) {
                    val so = ShapeStrings(appContext)
                    so.setColor(
                        preferences.getInt(
                            "pref_route_nav_style_color",
                            ShapeStrings.defaultColor(appContext)
                        )
                    )
                    so.setLineWidth(
                        MapStyleDefaults.getRouteNavLineWidth(appContext, preferences)
                    )
                    mapView.moveLayerToTop(so)
                    overlayHolder.store = so
                }
                overlayHolder.store
            }

            OVERLAY_TYPES.ROUTE_ALT -> {
                if (navOverlay == null) {
                    navOverlay = RouteAlternativesOverlay(appContext).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                navOverlay
            }

            // This code yields a WayPointTextLayer kept in overlayHolder.closeable, sized by the
            // wp.textsize preference like the waypoint layer.
            OVERLAY_TYPES.BARCHART -> {
                overlayHolder ?: return null
                if (overlayHolder.closeable == null) {
                    val sizePref = getTextSizeDimen("wp.textsize", "normal")
                    overlayHolder.closeable = WayPointTextLayer(appContext, sizePref).also {
                        mapView.addLayerAt(it, TiledMapView.OverlayLevel.GROUND)
                    }
                }
                overlayHolder.closeable
            }

            // If building the bitmap layer throws, the error is logged and null is returned, so a
            // later call tries again.
            OVERLAY_TYPES.IMAGE_OVERLAY -> {
                if (imageOverlay == null) {
                    try {
                        val bo = BitmapLayer(appContext)
                        imageOverlay = bo
                        mapView.moveLayerToTop(bo)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
                imageOverlay
            }

            OVERLAY_TYPES.BBOX_LABEL -> {
                if (bboxLabelOverlay == null) {
                    bboxLabelOverlay = CityLabelLayer(appContext).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                bboxLabelOverlay
            }

            OVERLAY_TYPES.CENTER_COORDS -> {
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = CenterCoordinatesLayer(appContext).also {
                        mapView.addLayer(it)
                    }
                }
                centerCoordsOverlay
            }

            OVERLAY_TYPES.CACHE_OVERLAY -> {
                if (cacheOverlay == null) {
                    cacheOverlay = LabelLayer(appContext).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                cacheOverlay
            }

            OVERLAY_TYPES.SURFACE_OVERLAY -> {
                if (surfaceOverlay == null) {
                    surfaceOverlay = BBoxLayer(appContext).also { mapView.moveLayerToTop(it) }
                }
                surfaceOverlay
            }

            // The selection rectangle uses fixed fill and outline colours with the padding and
            // line width dimensions, and its constructor takes no context.
            OVERLAY_TYPES.BBOX -> {
                if (bboxOverlay == null) {
                    bboxOverlay = RectSelectionLayer(
                        res.getDimensionPixelSize(R.dimen.overlay_padding),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        res.getDimension(R.dimen.overlay_line_width),
                    ).also { mapView.moveLayerToTop(it) }
                }
                bboxOverlay
            }

            OVERLAY_TYPES.TP_OVERLAY -> {
                if (trackPointsOverlay == null) {
                    trackPointsOverlay = TrackPointsOverlay(appContext).also {
                        mapView.moveLayerToTop(it)
                    }
                }
                trackPointsOverlay
            }

            else -> null
        }
    }

    fun getRouteOverlay(): P2PRouteOverlay? = routeOverlay

    fun getCompassOverlay(): SearchResultsOverlay? = compassOverlay

    fun getTrackOverlay(): TrackLayer2? = trackOverlay

    fun getBboxOverlay(): RectSelectionLayer? = bboxOverlay

    /**
     * Pushes a changed style preference into the matching layer if that layer exists. A missing
     * layer is not created, so it picks the value up when it is built. Only the grid switch
     * creates or removes a layer. A null store or key returns at once.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        when (key) {
            "list_gridoverlay_labelsize" -> {
                gridOverlay?.setOffsetX(MapStyleDefaults.getGridLabelSize(appContext, sharedPreferences))
            }
            "cb_gridoverlay_enabled" -> {
                // Turning the grid on creates it if needed and makes it visible; turning it off
                // removes it only when it exists.
                if (sharedPreferences.getBoolean("cb_gridoverlay_enabled", false)) {
                    getOverlay(OVERLAY_TYPES.COORDS_GRID)?.visible = true
                } else if (gridOverlay != null) {
                    removeOverlay(OVERLAY_TYPES.COORDS_GRID)
                }
            }
            "pref_track_style_show_end_icon" -> {
                trackOverlay?.setShowEnd(sharedPreferences.getBoolean(key, true))
            }
            "pref_track_style_show_start_icon" -> {
                trackOverlay?.setShowStart(sharedPreferences.getBoolean(key, true))
            }
            "pref_loc_overlay_style_line_width_int" -> {
                locationOverlay?.setMarkerSize(MapStyleDefaults.getLocOverlayLineWidth(appContext, sharedPreferences))
            }
            "wp.coords" -> {
                waypointOverlay?.labelConfig?.coords = sharedPreferences.getBoolean("wp.coords", true)
            }
            "pref_live_track_style_show_start_icon" -> {
                (liveTrackOverlay as? LiveTrackOverlay)?.setShowStartIcon(sharedPreferences.getBoolean(key, true))
            }
            "pref_track_style_color" -> {
                // Only the first selected track is recoloured, matching restoreOverlays, where
                // only index 0 uses this preference. A null or empty selection changes nothing.
                trackOverlay?.also { to ->
                    val trackIds = to.selectedIdList
                    if (trackIds != null && trackIds.isNotEmpty()) {
                        to.setSegmentColor(
                            trackIds.first(),
                            sharedPreferences.getInt(key, ContextCompat.getColor(appContext, ColorIds.track_color_1))
                        )
                    }
                }
            }
            "pref_live_track_style_color" -> {
                liveTrackOverlay?.setZoom(
                    sharedPreferences.getInt(key, ContextCompat.getColor(appContext, ColorIds.track_color_1))
                )
            }
            "wp.alt" -> {
                waypointOverlay?.labelConfig?.alt = sharedPreferences.getBoolean("wp.alt", true)
            }
            "pref_route_style_color" -> {
                routeOverlay?.setRouteColor(
                    0,
                    sharedPreferences.getInt(
                        "pref_route_style_color",
                        ContextCompat.getColor(appContext, ColorIds.route_line)
                    )
                )
            }
            "wp.size_100" -> {
                waypointOverlay?.iconScale = MapStyleDefaults.getWaypointScale(sharedPreferences)
            }
            "pref_route_style_show_end_icon" -> {
                routeOverlay?.setShowEndMarker(sharedPreferences.getBoolean(key, true))
            }
            "pref_route_style_line_width_int" -> {
                routeOverlay?.setLineWidth(MapStyleDefaults.getRouteLineWidth(appContext, sharedPreferences))
            }
            "pref_live_track_style_line_width_int" -> {
                liveTrackOverlay?.setRotation(MapStyleDefaults.getLiveTrackLineWidth(appContext, sharedPreferences))
            }
            "pref_gridoverlay_line_color" -> {
                gridOverlay?.setZone(MapStyleDefaults.getGridLineColor(appContext, sharedPreferences))
            }
            "pref_gridoverlay_line_width" -> {
                gridOverlay?.setOffsetY(MapStyleDefaults.getGridLineWidth(appContext, sharedPreferences))
            }
            "pref_track_style_line_width_int" -> {
                trackOverlay?.setLineWidth(MapStyleDefaults.getTrackLineWidth(appContext, sharedPreferences))
            }
            "pref_def_coord_format", "pref_def_coord_ref" -> centerCoordsOverlay?.reloadFormat()
            "wp.show_name" -> {
                waypointOverlay?.showLabels = sharedPreferences.getBoolean("wp.show_name", true)
            }
            "pref_live_track_style_type_bc" -> updateLiveTrackStyle()
            "pref_route_nav_style_color" -> {
                overlayHolder?.store?.setColor(
                    sharedPreferences.getInt(key, ShapeStrings.defaultColor(appContext))
                )
            }
            "pref_route_nav_style_line_width_int" -> {
                overlayHolder?.store?.setLineWidth(
                    MapStyleDefaults.getRouteNavLineWidth(appContext, sharedPreferences)
                )
            }
            "wp.bear" -> {
                waypointOverlay?.labelConfig?.bearing = sharedPreferences.getBoolean("wp.bear", false)
            }
            "wp.dist" -> {
                waypointOverlay?.labelConfig?.distance = sharedPreferences.getBoolean("wp.dist", false)
            }
            "list_gridoverlay_type" -> {
                val format = MapStyleDefaults.getCoordinateFormat(sharedPreferences.getString(key, "latlon"))
                gridOverlay?.setType(format)
            }
            "pref_loc_overlay_style_color" -> {
                locationOverlay?.setColor(
                    sharedPreferences.getInt(
                        "pref_loc_overlay_style_color",
                        ContextCompat.getColor(appContext, ColorIds.location_marker)
                    )
                )
            }
            "pref_route_style_show_start_icon" -> {
                routeOverlay?.setShowStartMarker(sharedPreferences.getBoolean(key, true))
            }
            "mrkr.textsize" -> {
                // Text sizes are re-read through getTextSizeDimen, so the small, normal and large
                // mapping stays the same as when the layer was created.
                markerOverlay?.setCalloutOffset(getTextSizeDimen("mrkr.textsize"))
            }
            "wp.textsize" -> {
                waypointOverlay?.setLabelWidth(getTextSizeDimen("wp.textsize"))
            }
            else -> {}
        }
    }

    /**
     * Holds the same layers as allOverlays, returned as a fresh ArrayList the caller may change.
     */
    fun getAllOverlays(): ArrayList<MapLayer> {
        val list = ArrayList<MapLayer>()
        list.addAll(mapView.mapOverlays.filter { isNotExcluded(it) })
        list.addAll(mapView.viewOverlays.filter { isNotExcluded(it) })
        return list
    }

    /**
     * Only the grid is reported, and only while it is visible; an empty list means no grid is
     * shown.
     */
    fun getActiveOverlayIds(): List<Int> {
        val list = ArrayList<Int>()
        if (gridOverlay?.visible == true) {
            list.add(OVERLAY_TYPES.COORDS_GRID)
        }
        return list
    }


    fun getWaypointOverlay(): WayPointOverlay? = waypointOverlay

    /**
     * Removes the given route ids from the route layer. When no ids remain, the layer is hidden
     * and removed, so the next request builds a new one.
     */
    fun onRoutePointsDeleted(ids: ArrayList<Long>) {
        routeOverlay?.also { ro ->
            ro.removeRoutes(ids)
            if (ro.getRouteIds().isEmpty()) {
                ro.visible = false
                removeOverlay(OVERLAY_TYPES.P2P_ROUTE)
            }
        }
    }

    /**
     * Does nothing when there is no waypoint layer.
     */
    fun removeWaypoints(ids: List<Long>) {
        waypointOverlay?.removeByIds(ids)
    }

    /**
     * Reloads one waypoint by id into the waypoint layer if that layer exists; an id the
     * repository returns nothing for is ignored.
     */
    fun addWaypoint(ctx: Context, id: Long) {
        waypointOverlay?.also {
            WayPointRepository.getOrCreate(ctx).getWayPoint(id)?.also { wp -> it.updateWayPoint(wp) }
        }
    }

    /**
     * Most codes count as active while their slot is filled, but the scale bar, compass, features
     * and BARCHART layers must also be visible. Codes without a case, such as ALT_ORIGIN,
     * MRKR_OVERLAY or INFO_OVERLAY, always report false.
     */
    fun isOverlayActive(type: Int): Boolean {
        return when (type) {
            OVERLAY_TYPES.WAY_POINT -> waypointOverlay != null
            OVERLAY_TYPES.TRACK -> trackOverlay != null
            OVERLAY_TYPES.LIVE_TRACK -> liveTrackOverlay != null
            OVERLAY_TYPES.LOCATION -> locationOverlay != null
            OVERLAY_TYPES.GOTO_POINT -> gotoOverlay != null
            OVERLAY_TYPES.SURFACE_OVERLAY -> surfaceOverlay != null
            OVERLAY_TYPES.BBOX -> bboxOverlay != null
            OVERLAY_TYPES.IMAGE_OVERLAY -> imageOverlay != null
            OVERLAY_TYPES.TP_OVERLAY -> trackPointsOverlay != null

            OVERLAY_TYPES.P2P_ROUTE -> routeOverlay != null
            OVERLAY_TYPES.SCALEBAR -> arrowOverlay?.visible == true
            OVERLAY_TYPES.COORDS_GRID -> gridOverlay != null
            OVERLAY_TYPES.FEATURES_OVERLAY -> overlayHolder != null && overlayHolder.featuresOverlay != null && overlayHolder.featuresOverlay!!.visible
            OVERLAY_TYPES.COMPASS_OVERLAY -> compassOverlay?.visible == true
            OVERLAY_TYPES.ROUTE_NAV -> overlayHolder?.store != null
            OVERLAY_TYPES.ROUTE_ALT -> navOverlay != null
            OVERLAY_TYPES.BARCHART -> overlayHolder != null && overlayHolder.closeable != null && overlayHolder.closeable!!.visible
            else -> false
        }
    }

    /**
     * Feeds a location fix to the layers that follow the device. The location layer is created if
     * missing and, while visible, gets the orientation even when the location is null. After that
     * a null location ends the update. Otherwise the goto, live track, route and marker layers
     * each get the fix, but only while present and visible.
     */
    fun updateLocation(location: Location?, orientation: Orientation?, showBearing: Boolean) {
        if (locationOverlay == null) {
            getOverlay(OVERLAY_TYPES.LOCATION)
        }
        locationOverlay?.also { lo ->
            if (lo.visible) {
                if (location != null) lo.location = location
                lo.setOrientation(orientation)
            }
        }
        if (location == null) return

        if (gotoOverlay?.visible == true) {
            gotoOverlay?.setCurrentLocation(location)
        }

        if (liveTrackOverlay?.visible == true) {
            liveTrackOverlay?.updateLocation(location, orientation, showBearing)
        }

        if (routeOverlay?.visible == true) {
            routeOverlay?.setCurrentLocation(location)
        }

        if (markerOverlay?.visible == true) {
            markerOverlay?.updateLocation(location)
        }
    }

    companion object {
        /**
         * Layer codes treated as fixed parts of the map: allOverlays and getAllOverlays leave them
         * out, and updateOverlaysForFlags never removes them.
         */
        private val EXCLUDED_OVERLAY_TYPES =
            listOf(OVERLAY_TYPES.ALT_ORIGIN, OVERLAY_TYPES.SCALEBAR, OVERLAY_TYPES.P2P_ROUTE_PREVIEW)

        /**
         * Maps a layer class to its code by exact class equality, so a subclass of a listed layer
         * maps to NONE. Both live track styles share LIVE_TRACK. No class maps to INFO_OVERLAY or
         * BARCHART, so saveOverlays does not save those layers.
         */
        private fun typeFor(c: Class<*>): Int = when (c) {
            CrosshairLayer::class.java -> OVERLAY_TYPES.ALT_ORIGIN
            WayPointOverlay::class.java -> OVERLAY_TYPES.WAY_POINT
            TrackLayer2::class.java -> OVERLAY_TYPES.TRACK
            TrackDirectionOverlay::class.java, LiveTrackOverlay::class.java -> OVERLAY_TYPES.LIVE_TRACK
            MyLocationLayer::class.java -> OVERLAY_TYPES.LOCATION
            GotoOverlay::class.java -> OVERLAY_TYPES.GOTO_POINT
            RouteEditOverlay::class.java -> OVERLAY_TYPES.P2P_ROUTE_PREVIEW
            P2PRouteOverlay::class.java -> OVERLAY_TYPES.P2P_ROUTE
            ShapeStrings::class.java -> OVERLAY_TYPES.ROUTE_NAV
            RouteAlternativesOverlay::class.java -> OVERLAY_TYPES.ROUTE_ALT
            ScaleBarLayer::class.java -> OVERLAY_TYPES.SCALEBAR
            CoordinateLayer::class.java -> OVERLAY_TYPES.COORDS_GRID
            BitmapLayer::class.java -> OVERLAY_TYPES.IMAGE_OVERLAY
            CityLabelLayer::class.java -> OVERLAY_TYPES.BBOX_LABEL
            CenterCoordinatesLayer::class.java -> OVERLAY_TYPES.CENTER_COORDS
            WayPointLayer::class.java -> OVERLAY_TYPES.MRKR_OVERLAY
            WaypointLayer::class.java -> OVERLAY_TYPES.SCALE_OVERLAY
            RectSelectionLayer::class.java -> OVERLAY_TYPES.BBOX
            BBoxLayer::class.java -> OVERLAY_TYPES.SURFACE_OVERLAY
            GDFeaturesOverlay::class.java -> OVERLAY_TYPES.FEATURES_OVERLAY
            SearchResultsOverlay::class.java -> OVERLAY_TYPES.COMPASS_OVERLAY
            LabelLayer::class.java -> OVERLAY_TYPES.CACHE_OVERLAY
            TrackPointsOverlay::class.java -> OVERLAY_TYPES.TP_OVERLAY
            else -> OVERLAY_TYPES.NONE
        }

        /**
         * Cycles through four track colours by idx % 4; for example, idx 5 gives track_color_2. A
         * negative idx leaves a negative remainder, so idx -1 falls to track_color_1.
         */
        fun colorForIndex(ctx: Context, idx: Int): Int {
            return when (idx % 4) {
                0 -> ContextCompat.getColor(ctx, ColorIds.track_color_1)
                1 -> ContextCompat.getColor(ctx, ColorIds.track_color_2)
                2 -> ContextCompat.getColor(ctx, ColorIds.track_color_3)
                3 -> ContextCompat.getColor(ctx, ColorIds.track_color_4)
                else -> ContextCompat.getColor(ctx, ColorIds.track_color_1)
            }
        }

        /**
         * Colour for the idx-th track. Positions 0, 4, 8 and so on use the pref_track_style_color
         * preference, and the others use the fixed cycle of colorForIndex; for example, idx 6
         * gives track_color_3.
         */
        fun trackColor(prefs: SharedPreferences, ctx: Context, idx: Int): Int {
            val colorIdx = (idx % 4)
            return if (colorIdx == 0) {
                prefs.getInt("pref_track_style_color", ContextCompat.getColor(ctx, ColorIds.track_color_1))
            } else {
                colorForIndex(ctx, colorIdx)
            }
        }
    }
}
