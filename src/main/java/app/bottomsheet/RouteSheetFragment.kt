/*
 * Shows one route in a bottom sheet: it reads the route from RouteDatabase off the main thread,
 * then binds its name, notes, label, date, distance and a legend line colour to the views. Its
 * buttons start tracking along the route, open details, rename it, open item actions and remove it
 * from the map overlay, and a popup menu adds tile caching, styling and map editing. onCreate
 * registers the fragment with RouteDatabase and with the default SharedPreferences, and onDestroy
 * removes both. onCreateView wires the views and starts the first load. Later route-change events
 * reload the shown route, and colour or width preference changes restyle the legend.
 */
package app.bottomsheet

import com.miberen.mapapp.CacheMapSpecifyZoomActivity

import app.db.RouteDatabase
import app.dialogs.EnterNameDialogFragment
import app.dialogs.ItemActionFragment
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.Measure
import app.util.UnitFormatter
import app.util.setStringOrHide
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingController
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bottomsheet.CacheMapOptions.CacheMapType

/**
 * Bottom sheet fragment to show a route summary and some controls for the route.
 * */
class RouteSheetFragment : BaseBottomSheetFragment<Long>(), RouteChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Wraps the always-visible part of the sheet; its measured height is the basis of the peek
     * height in getPeekHeight.
     */
    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvExtra: TextView
    private lateinit var btStartRoute: Button

    /**
     * Holds -1 until loadRoute finds a route, so actions taken before the first load completes see
     * -1.
     */
    private var routeId = -1L

    private lateinit var routeManager: RouteDatabase
    private lateinit var dateUtils: DateFormatter

    /**
     * Reused for every distance bind in loadRoute through UnitFormatter.formatDistance.
     */
    private val distanceFormatter = Measure()

    /**
     * Anchors the popup on v, the "more" button; each item id comes from the companion constants
     * that onRouteMenuItemClick matches on.
     */
    private fun showRouteMenu(context: Context, v: View, parent: View) {
        val popup = PopupMenu(context, v)
        val m = popup.menu
        m.add(0, MENU_ID_ROUTE_CACHE, 0, R.string.cache_route)
        m.add(0, MENU_ID_ROUTE_STYLE, 0, R.string.pref_group_route_style)
        m.add(0, MENU_ID_ROUTE_EDIT, 0, R.string.sheet_edit_route_on_map)
        popup.setOnMenuItemClickListener { menuItem: MenuItem ->
            onRouteMenuItemClick(menuItem)
        }
        popup.show()
    }

    /**
     * Returns true for all three known ids even when nothing is opened, so the popup treats them
     * as handled; any other id returns false.
     */
    private fun onRouteMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            MENU_ID_ROUTE_CACHE -> {
                // When the activity reports that maps can't be cached, no screen opens but the
                // item still counts as handled.
                if ((activity as TileMapActivity).canCacheMaps()) {
                    val act = requireActivity() as TileMapActivity
                    val intent = Intent(act, CacheMapSpecifyZoomActivity::class.java)
                    val mapHost = act.getMapView()

                    // The caching screen only starts when a tiled layer exists; without one the
                    // click does nothing.
                    mapHost.tiledMapLayer?.also { tml ->
                        intent.apply {
                            // Sends the enum ordinal, so the receiver has to map it back by
                            // position; reordering CacheMapType changes the value sent.
                            putExtra("cacheMapType", CacheMapType.Route.ordinal)
                            putExtra("trackOrRouteId", routeId)
                            putExtra("tcId", tml.layerId)
                            // The base layer extra is added only when the layer has a name.
                            tml.layerName?.also { putExtra("baseLayerUUID", it) }
                            putExtra("zoomStart", tml.minZoomLevel)
                            putExtra("baseScale", mapHost.baseScale)
                        }

                        act.startActivity(intent)
                    }
                }
                true
            }

            MENU_ID_ROUTE_STYLE -> {
                // Style changes made there reach this sheet again through
                // onSharedPreferenceChanged.
                val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
                intent.putExtra("routeId", routeId)
                startActivity(intent)
                true
            }

            MENU_ID_ROUTE_EDIT -> {
                (activity as TileMapActivity).getMapActionController().startRouteEditor(routeId)
                true
            }

            else -> false
        }
    }

    private fun onStartRouteClick(v: View) {
        startRouteTracking()
    }

    private fun onRouteDetailsClick(v: View) {
        // Ignores the click until a route has been loaded.
        if (routeId != -1L) {
            val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            // The details screen takes an array of ids; here it always has one element.
            intent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(intent)
        }
    }

    private fun onRouteEditClick(v: View) {
        val frag = EnterNameDialogFragment()
        val args = Bundle()
        // The rename dialog receives routeId under "_id", which is -1 if no load has finished yet.
        args.putLong("_id", routeId)
        frag.arguments = args
        DialogHelper.showDialogSafely(activity, frag)
    }

    private fun onRouteItemsClick(v: View) {
        val frag = ItemActionFragment()
        val args = Bundle()

        val dbItemType = 3 // routes
        args.putInt("dbItemType", dbItemType)
        // A one-element id array, matching the single route shown.
        args.putLongArray("dbItemIDs", longArrayOf(routeId))
        frag.arguments = args

        DialogHelper.showDialogSafely(activity, frag)
    }

    private fun onClearTrackClick(v: View) {
        val tmActivity = activity as TileMapActivity
        // If no overlay manager or route overlay is returned, the removal is skipped, but the
        // refresh and close below still run.
        MapHost.MapHostDefaults.getOverlayManagerDefault(tmActivity, -1, 1, null)?.getRouteOverlay()?.also {
            it.removeRoutes(listOf(routeId))
        }
        // Redraws the map so the removed route disappears, then closes the sheet.
        tmActivity.getMapView().refresh()
        close()
    }

    /**
     * Start tracking on the selected route.
     */
    private fun startRouteTracking() {
        val rid = routeId
        if (rid == -1L) {
            return
        }
        val act = requireActivity()
        // Tracking starts only in a TileMapActivity with a tracking service; in every other case
        // the sheet is still hidden below.
        if (act is TileMapActivity) {
            act.getTrackingService()?.also { bm ->
                TrackingController.startRoute(act, bm, false, routeId) { handleRouteResult(act, it) }
            }
        }

        // Runs for every loaded route, whether or not tracking actually started.
        hideSheet()
    }

    private fun handleRouteResult(activity: FragmentActivity, result: TrackingController.StartRouteResult) {
        if (result.started) {
            // A missing route id becomes an empty array, so onRouteStarted still gets a non-null
            // array.
            val ids = result.routeId?.let { longArrayOf(it) } ?: longArrayOf()
            (activity as TileMapActivity).onRouteStarted(ids, result.navRoute)
        }
    }

    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        if (type == RouteChangeListener.RouteType.ROUTE) {
            // Reloads only while the fragment is attached and the changed ids include the shown
            // route; before the first load this means the ids must contain -1.
            if (isAdded && ids.contains(routeId)) {
                context?.also { ctx ->
                    loadRoute(ctx, routeId)
                }
            }
        }
    }

    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {

    }

    /**
     * Load the route and bind the data to the views.
     */
    fun loadRoute(ctx: Context, routeId: Long) {
        val corScope = CoroutineScope(Dispatchers.Main)
        // The coroutine resumes on the main thread after the IO read; the isAdded check that
        // follows stops views from being touched once the fragment has been detached.
        corScope.launch {
            val route = withContext(Dispatchers.IO) { routeManager.getRoute(routeId) }
            if (!isAdded) return@launch
            // A null route binds nothing, leaves routeId unchanged and skips onContentLoaded.
            route?.also { r ->
                MapHost.MapHostDefaults.getOverlayManagerDefault(activity as TileMapActivity, -1, 1, null)?.getRouteOverlay()?.also { ol ->
                    val idx = ol.indexOfRoute(routeId)
                    mapLegendView.setLineColor(idx)
                    mapLegendView.invalidate()
                }

                tvName.text = r.getName()
                tvDesc.setStringOrHide(r.notes)
                tvActivity.setStringOrHide(r.label)
                tvDate.text = dateUtils.formatDate(r.startTime)
                tvDistance.text = UnitFormatter.formatDistance(r.distance, distanceFormatter).formatWithValue(ctx)

                getTrackingService()?.also {
                    // Only hides the start button for these two service states; nothing in this
                    // class makes it visible again.
                    if (it.state == 32 || it.state == 1024) {
                        btStartRoute.visibility = View.GONE
                    }
                }

                // The parameter shadows the field, so the qualified name is needed; the field is
                // assigned only after every view has been bound.
                this@RouteSheetFragment.routeId = routeId

                // Signals the base sheet after binding, so it works with filled-in views.
                onContentLoaded()
            }
        }
    }

    /**
     * Before layout the height is unknown, so a fixed default is used; after layout, e.g. a 300 px
     * container plus a 24 px extra gives 324 px.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(R.dimen.peek_height_extra)
        } else {
            resources.getDimensionPixelSize(R.dimen.peek_height_default)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireContext().also { ctx ->
            routeManager = RouteDatabase.getOrCreate(ctx)
            routeManager.addListener(this)

            dateUtils = DateFormatter(ctx)

            val appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // This registration is undone in onDestroy with the same listener instance.
            appPrefs.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.info_sheet_route, container, false)

        containerPeek = rootView.findViewById<View>(R.id.container_peek).also {
            // since the peek height is needed for the calculation calculate it when the views are
            // laid out because the default value is not really accurate.
            it.post {
                // The posted block can run after the fragment has been detached, so a null context
                // skips the update.
                context?.also { ctx ->
                    getBottomSheetBehavior()?.peekHeight = getPeekHeight(ctx)
                }
            }
        }

        mapLegendView = rootView.findViewById<MapLegendView>(R.id.map_legend).apply { setType(MapLegendView.LegendType.LINE) }
        tvName = rootView.findViewById(R.id.tv_name)
        tvDesc = rootView.findViewById(R.id.tv_desc)
        tvActivity = rootView.findViewById(R.id.tv_activity)
        tvDate = rootView.findViewById(R.id.tv_date)
        tvDistance = rootView.findViewById(R.id.tv_distance)
        tvExtra = rootView.findViewById(R.id.tv_extra)

        btStartRoute = rootView.findViewById<Button>(R.id.bt_start_route).also {
            it.setOnClickListener(this::onStartRouteClick)
            // Hands the start button to the base sheet's action-button handling.
            registerActionButton(it)
        }

        rootView.findViewById<Button>(R.id.bt_details).setOnClickListener(this::onRouteDetailsClick)
        rootView.findViewById<Button>(R.id.bt_edit).setOnClickListener(this::onRouteEditClick)
        rootView.findViewById<Button>(R.id.bt_items).setOnClickListener(this::onRouteItemsClick)
        rootView.findViewById<Button>(R.id.bt_clear).setOnClickListener(this::onClearTrackClick)

        val ctx = requireContext()
        rootView.findViewById<Button>(R.id.bt_more).also { btn ->
            btn.setOnClickListener { v -> showRouteMenu(ctx, btn, v) }
        }

        // Bundle.getLong returns 0 for a missing key, so -1 results only when there are no
        // arguments at all.
        val routeId = arguments?.getLong("routeId") ?: -1L
        loadRoute(requireContext(), routeId)

        return rootView
    }


    override fun onDestroy() {
        // Detaches from the database before the base teardown so no later route events reach this
        // fragment.
        routeManager.removeListener(this)

        // unregistering
        context?.also { ctx ->
            val appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            appPrefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Both values are needed below, so a change without either is ignored.
        if ((sharedPreferences == null) || (key == null)) return

        if (key == "pref_route_style_color") {
            mapLegendView.apply {
                // The legend's current colour is the fallback when the key has no value.
                setLineColor(sharedPreferences.getInt(key, lineColor))
                postInvalidate()
            }
        } else if (key == "pref_track_style_line_width_int") {
            mapLegendView.apply {
                // The width is recomputed from all of the preferences rather than read from the
                // changed key alone.
                setLineWidth(MapStyleDefaults.getRouteLineWidth(requireContext(), sharedPreferences))
                postInvalidate()
            }
        }
    }

    /**
     * Menu ids shared by showRouteMenu and onRouteMenuItemClick; they have to stay distinct.
     */
    companion object {
        private const val MENU_ID_ROUTE_CACHE = 9
        private const val MENU_ID_ROUTE_STYLE = 8
        private const val MENU_ID_ROUTE_EDIT = 10
    }
}
