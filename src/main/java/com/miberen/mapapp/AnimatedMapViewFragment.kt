/*
 * Hosts a tile map view and places route, debug, waypoint and optional bounding-box layers over
 * it. Fragment arguments read in onCreate pick the map layer, the start point and the zoom range.
 * onCreateView builds the map and its layers. Calls made before the map reports ready through
 * onMapViewReady are parked in withMapView and replayed once it does. Zoom and center moves are
 * queued as a MapLayerList of ZoomAnimation and CenterAnimation entries for startAnimation, and
 * the waypoint repository listener added in onCreate is removed again in onDestroy.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.db.WayPointRepository
import app.route.GeoPoint
import app.map.layers.WayPointOverlay
import app.map.tile.Projection
import app.util.AppLog
import app.util.GeoUtils
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.layers.BBoxLayer
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Fragment with the map and everything drawn on top of it.
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, RouteChangeListener {

    /**
     * Assigned in onCreateView and released in onDestroyView, so it may only be used between those
     * two callbacks.
     */
    lateinit var mapView: ScreenTileMapView2

    private lateinit var favButton: FloatingActionButton
    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView

    private lateinit var waypointManager: WayPointRepository

    private var startPosition: AGeoPoint? = null
    private var startWaypoint: WayPoint? = null
    private lateinit var waypointOverlay: WayPointOverlay

    /**
     * Assigned only when a tiled map layer could be resolved in onCreateView; otherwise it stays
     * uninitialized.
     */
    lateinit var routeOverlay: P2PRouteOverlay
        private set

    lateinit var routeDebugOverlay: GdFeaturesLayer

    private var layerId: ILayerManager.LayerId? = null
    var clickListener: View.OnClickListener? = null

    private var mapLabel: CharSequence? = null
    /**
     * Becomes true at the end of onMapViewReady; until then withMapView stores actions instead of
     * running them.
     */
    private var mapReady = false
    /**
     * Holds one action only, so a second call to withMapView before the map is ready replaces the
     * first.
     */
    private var pendingMapAction: TileMapPreviewFragment.MapViewAction? = null

    /**
     * Defaults for the start-up zoom animation (8 to 12), replaced by the "zoomStart"/"zoomEnd"
     * arguments and clamped in onMapViewReady.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    private val visitedPoints = ArrayList<AGeoPoint>()


    /**
     * Created by the first showMask call and reused after that.
     */
    private var maskOverlay: BBoxLayer? = null

    private val overlayMap = HashMap<Any, Any>()
    private var nextId = 1L

    private var wpMapIconId = -1

    /**
     * Callback interface to support actions based on waypoint/favorite interaction.
     */
    interface WaypointActionListener {

        /**
         * Called when the "favorite" button is clicked.
         */
        fun onFavButtonClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If either layer key is present, a LayerId is built with -1 as the id when "layerId" is
        // missing.
        arguments?.let {
            if (it.containsKey("layerId") || it.containsKey("layerUUID")) {
                val lid = it.getLong("layerId", -1)
                val uuid = ILayerManager.LayerId.parseUuid(it.getString("layerUUID"))
                layerId = ILayerManager.LayerId(lid, uuid)
            }

            if (it.containsKey("zoomStart"))
                zoomStart = it.getDouble("zoomStart")

            if (it.containsKey("zoomEnd"))
                zoomEnd = it.getDouble("zoomEnd")

            if (it.containsKey("wpMapIconId"))
                wpMapIconId = it.getInt("wpMapIconId")

            if (it.containsKey("startPos"))
                startPosition = it.getParcelable("startPos")

            // A start waypoint overrides any "startPos" argument, because its position is written
            // to startPosition after it.
            if (it.containsKey("startWp")) {
                val sw = it.getParcelable<WayPoint>("startWp")
                if (sw != null) {
                    startPosition = sw.getGeoPoint()
                    startWaypoint = sw
                }
            }
        }

        waypointManager = WayPointRepository.getOrCreate(requireContext()) as WayPointRepository
        // Must be paired with removeListener in onDestroy so the repository does not keep calling
        // a destroyed fragment.
        waypointManager.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val result = inflater.inflate(R.layout.fragment_animated_map_view, container, false)
        mapView = result.findViewById(R.id.dpmapv)
        favButton = result.findViewById(R.id.fab)
        mapLabelViewGroup = result.findViewById(R.id.map_label_vg)
        mapLabelTextView = result.findViewById(R.id.map_label_tv)

        // Applies a label set before the view existed; a null or blank label is skipped here.
        mapLabel?.let {
            if (!it.isBlank())
                updateMapLabel(it)
        }

        val ctx = requireContext()
        // Without a layer argument, the id is read from the "map.layer.id" preference, defaulting
        // to -1.
        if (layerId == null) {
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
            layerId = ILayerManager.LayerId(sp.getLong("map.layer.id", -1))
        }

        val cacheDir = AppHelper.getBaseCacheDir(ctx)
        val lm = MapAppSpecificsProvider.get(ctx).getLayerManager(ctx)
        // If the layer manager or layer is missing, the map is not initialized, no overlays are
        // created and the fav button gets no listener.
        layerId?.let { lid ->
            lm?.getTiledMapLayer(ctx, lid)?.let { mapLayer ->
                val firstPoint = startWaypoint?.getGeoPoint() ?: startPosition ?: AGeoPoint(0.0, 0.0)
                // The start point falls back from the start waypoint to startPosition and then to
                // 0,0.
                mapView.init(ctx, cacheDir, mapLayer, this, firstPoint.latitude, firstPoint.longitude, 0)

                routeOverlay = P2PRouteOverlay.create(ctx)
                // The overlays are moved to the top in a fixed order: route, then debug, then
                // waypoint.
                mapView.moveLayerToTop(routeOverlay)

                routeDebugOverlay = GdFeaturesLayer(ctx)
                mapView.moveLayerToTop(routeDebugOverlay)

                waypointOverlay = WayPointOverlay(ctx, ctx.resources.getDimension(DimenRes.t13))
                mapView.moveLayerToTop(waypointOverlay)


                arguments?.apply {
                    if (containsKey("fav_bt_show")) {
                        favButton.visibility = if (getBoolean("fav_bt_show")) View.VISIBLE else View.GONE
                    }
                    if (containsKey("fav_bt_res_id"))
                        favButton.setImageResource(getInt("fav_bt_res_id"))

                    if (containsKey("rcradius"))
                        mapView.setRoundedCornersRadius(getFloat("rcradius", 0f))
                }

                favButton.setOnClickListener { onFavButtonClick(it) }
            }
        }

        result.setOnClickListener { onRootClick(it) }

        return result
    }

    /**
     * Does nothing unless the hosting activity implements WaypointActionListener.
     */
    private fun onFavButtonClick(view: View) {
        val act = activity
        if (act != null && act is WaypointActionListener)
            act.onFavButtonClick()
    }

    private fun onRootClick(view: View) {
        clickListener?.onClick(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        waypointManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.release()
    }

    fun onTouchEvent(event: MotionEvent) {

    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }

    override fun onDown(event: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(event: MotionEvent) {
        //  NOP
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }

    override fun onProjectionChanged(newProjection: Projection) {
        //  NOP
    }

    override fun onOverzoom(overzoomFactor: Float) {
        //  NOP
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        //  NOP
    }

    override fun onScroll(x: Float, y: Float): Boolean {
        return false
    }

    /**
     * Set a custom label for the map.
     *
     * @param label The label to be shown.
     */
    fun setMapLabel(label: CharSequence?) {
        // The label is always stored, but it is only pushed to the views once the map is ready.
        this.mapLabel = label
        if (mapReady)
            updateMapLabel(label)
    }

    private fun updateMapLabel(label: CharSequence?) {
        // A null or blank label hides the whole label group rather than showing empty text.
        if (label.isNullOrBlank()) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelTextView.text = label
            mapLabelViewGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Move to the given region/BoundingBox and show it masked out.
     *
     * @param bbox The bounding box identifying the region you want to go to.
     * @param asMask Enable/Disable masking.
     * @param maskColor Color used to mask the area 'around' (i.e. outside) the bounding box. Convenient to
     *                  highlight a portion of a region.
     * @param fitZoomLevel If set to true, first check what the appropriate zoom level is to display the whole region.
     * @param fitCenter If set to true, center the map to the center of the bounding box.
     */
    private fun showMask(bbox: BBox84, asMask: Boolean, maskColor: Int, fitZoomLevel: Boolean, fitCenter: Boolean) {
        // Runs at once when the map is ready, otherwise later from onMapViewReady.
        withMapView(object : TileMapPreviewFragment.MapViewAction {
            override fun apply(mapView: TiledMapView) {
                if (fitZoomLevel) {
                    // Takes one zoom level below the one the map computes for the box.
                    val fitZoom = mapView.getZoomLevelForBox(bbox) - 1
                    mapView.isZoomLevelValid(fitZoom)
                }

                if (fitCenter) {
                    mapView.setMapCenter(bbox.getCenter())
                }

                // asMask and maskColor only take effect when the layer is first created; later
                // calls just move the existing layer to the new box.
                if (maskOverlay == null) {
                    // Requires the fragment to be attached to an activity when the action runs.
                    maskOverlay = BBoxLayer(activity!!, bbox)
                    if (asMask) {
                        maskOverlay?.apply {
                            setMode(BBoxLayer.DrawMode.MASK)
                            setFillColor(maskColor)
                        }
                    }
                    mapView.moveLayerToTop(maskOverlay!!)
                } else {
                    maskOverlay?.setBbox(bbox)
                }

                mapView.refresh()
            }
        })
    }

    /**
     * Apply a new zoom level to the currently shown view.
     *
     * @param newZoom The new zoom level. Will be checked against map layer's max and min zoom level.
     * @param baseScale The base scale to be applied to the tiles.
     */
    fun applyZoom(newZoom: Int, baseScale: Float, animated: Boolean = false) {
        val mapLayer = mapView.getTiledMapLayer()
        // Both bounds are inclusive; a zoom outside them, or a missing layer, leaves both the zoom
        // and the base scale unchanged.
        if (mapLayer != null && newZoom >= mapLayer.minZoomLevel && newZoom <= mapLayer.maxZoomLevel) {
            this.mapView.setBaseScale(baseScale)
            this.mapView.isZoomLevelValid(newZoom)
        }
    }

    override fun onHeadingChanged(heading: Float) {
        //   NOP
    }

    fun showBoundingBox(bbox: BBox84) {
        // Masks the area outside the box with a fixed color, without zoom fitting or recentering.
        showMask(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        // Only waypoint changes are handled, and only the first id in the array is refreshed on
        // the overlay.
        if (type == RouteChangeListener.RouteType.WAYPOINT && ids.isNotEmpty()) {
            waypointManager.getWayPoint(ids.first())?.let {
                waypointOverlay.updateWayPoint(it)
            }
        }
    }

    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {
    }

    private fun withMapView(action: TileMapPreviewFragment.MapViewAction) {
        if (mapReady)
            action.apply(mapView)
        else
            pendingMapAction = action
    }

    /**
     * Show a route using its geographical points to determine box and center.
     *
     * @param routePoints The collection of geographical points used to construct the route.
     */
    fun showRoute(routePoints: List<AGeoPoint>) {
        withMapView(object : TileMapPreviewFragment.MapViewAction {
            override fun apply(mapView: TiledMapView) {
                // addRoute returns the route's box; when it is null the map is neither moved nor
                // refreshed.
                val box = routeOverlay.addRoute(routePoints)
                if (box != null) {
                    val center = box.getCenter()
                    mapView.setMapCenter(center)

                    val fittingZoom = mapView.getZoomLevelForBox(box)
                    // Like showMask, it uses one level below the fitting zoom.
                    val fitZoom = fittingZoom - 1
                    mapView.isZoomLevelValid(fitZoom)
                    mapView.refresh()
                }
            }
        })
    }


    fun zoomToRoute(routeId: Long) {

        val rect = routeOverlay.loadRoutes(longArrayOf(routeId))
        if (rect != null) {
            // Zooms to at least level 12; if GeoUtils gives 9 for a 320x320 area, 9+1=10 is raised
            // to 12 and the animation runs from 11 to 12.
            val zoomA = Math.max(12, GeoUtils.zoomLevelFor(rect, 320, 320) + 1)
            val aniList = MapLayerList()
            aniList.layers.add(ZoomAnimation(1500, (zoomA - 1).toDouble(), zoomA.toDouble()))
            // The center animation starts at the box's north-west corner, not at the current map
            // center, and ends at the box center.
            aniList.layers.add(CenterAnimation(1500, rect.getNorthWest(AGeoPoint()), rect.getCenter()))
            mapView.startAnimation(aniList)
        }
    }

    fun animateTo(newZoom: Int, center: GeoPoint) {
        val layers = MapLayerList()
        // Starts from the current zoom level and center, so it continues from where the map is
        // now.
        layers.layers.add(ZoomAnimation(1500, mapView.getZoomLevel().toDouble(), newZoom.toDouble()))
        layers.layers.add(CenterAnimation(1500, mapView.getMapCenter(), center))
        mapView.startAnimation(layers)
    }

    fun zoomToSegment(segment: ArrayList<AGeoPoint>) {
        val rect = BBox84.fromPoints(segment)
        val center = rect.getCenter()
        // Zoom is at least 11; when it already equals the current level, no zoom animation is
        // added and only the center moves.
        val newZoom = Math.max(11, GeoUtils.zoomLevelFor(rect, 320, 320))
        val oldZoom = mapView.getZoomLevel()

        val layers = MapLayerList()
        if (newZoom != oldZoom)
            layers.layers.add(ZoomAnimation(1500, oldZoom.toDouble(), newZoom.toDouble()))
        val startCenter = AGeoPoint()
        // The current center is copied into a new point that the center animation starts from.
        mapView.readMapCenter(startCenter)
        layers.layers.add(CenterAnimation(1500, startCenter, center))
        mapView.startAnimation(layers)
        routeDebugOverlay.setSegmentPoints(segment)
    }

    override fun onMapViewReady(view: TiledMapView) {
        // Replays the action parked by withMapView before the start-up animation is built.
        pendingMapAction?.apply(mapView)

        // The start-up zoom animation runs only when a start position was given.
        if (startPosition != null) {
            startWaypoint?.apply {
                waypointOverlay.addWayPoint(this)
                visitedPoints.add(getGeoPoint())
            }
            val layers = MapLayerList()
            mapView.getTiledMapLayer()?.apply {
                val minZoom = minZoomLevel
                val maxZoom = maxZoomLevel

                // Out-of-range start zoom keeps its fractional part and clamps only the whole
                // part; with min 10, 8.5 splits into 8 and 0.5, 8 becomes 10, giving 10.5.
                if (zoomStart < minZoom || zoomStart > maxZoom) {
                    var newZoomStart = Math.floor(zoomStart).toInt()
                    zoomStart -= newZoomStart
                    val newzoom = Math.max(minZoom, Math.min(maxZoom, newZoomStart))
                    zoomStart += newzoom
                    AppLog.log("zoomStart: $zoomStart")
                }

                if (zoomEnd < minZoom || zoomEnd > maxZoom) {
                    var newZoomEnd = Math.floor(zoomEnd).toInt()
                    zoomEnd -= newZoomEnd
                    val newzoom = Math.max(minZoom, Math.min(maxZoom, newZoomEnd))
                    zoomEnd += newzoom
                    AppLog.log("zoomEnd: $zoomEnd")
                }
            }

            layers.layers.add(
                ZoomAnimation(
                    1500,
                    zoomStart,
                    zoomEnd
                )
            )
            mapView.startAnimation(layers)
        }
        // Set last, so actions requested while this method runs are still parked, not run.
        mapReady = true
    }

    companion object
}
