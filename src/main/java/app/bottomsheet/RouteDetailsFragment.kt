/*
 * Bottom sheet that shows one route's name, notes, label, date, distance and legend line, with
 * buttons to start navigating it, open its details, show a name-entry dialog, open item actions,
 * or cache its map from a popup menu. The displayed data comes from a route held in the companion
 * object, which setRoute must fill before the view is created. The id passed in the arguments only
 * picks the legend colour and becomes the id the buttons act on. onCreate registers the fragment
 * with the route database and the default shared preferences, and onDestroy unregisters both.
 * Database route changes reload the sheet, and preference changes restyle the legend line.
 */
package app.bottomsheet

import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.preference.PreferenceManager
import app.bottomsheet.CacheMapOptions.CacheMapType
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ui.MapLegendView
import app.db.RouteDatabase
import app.dialogs.EnterNameDialogFragment
import app.dialogs.ItemActionFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.NavigableRoute
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.Measure
import app.util.UnitFormatter
import app.util.setStringOrHide

@StabilityInferred(parameters = 0)
class RouteDetailsFragment : BaseBottomSheetFragment<Long>(),
    RouteChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {

        /**
         * Shared by every instance of this fragment and outlives any one of them; loadRoute and
         * startTracking read it, and it stays set until setRoute replaces it.
         */
        private var route: NavigableRoute? = null

        fun setRoute(navigableRoute: NavigableRoute?) {
            route = navigableRoute
        }
    }

    /**
     * Passed to UnitFormatter in loadRoute to format the route distance.
     */
    private val distanceFormatter = Measure()

    private lateinit var routeMan: RouteDatabase
    private lateinit var dateUtils: DateFormatter

    private lateinit var btStartRoute: Button
    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvExtra: TextView

    /**
     * -1 means no route is loaded yet; onRouteDetailsClick checks for it, and loadRoute sets the
     * real id only once its coroutine runs.
     */
    private var routeId: Long = -1

    /**
     * Does nothing while the fragment is detached or the sheet has no behavior; it is posted from
     * onCreateView so that getPeekHeight can measure the laid-out container.
     */
    private fun updatePeekHeight() {
        context?.let {
            getBottomSheetBehavior()?.apply {
                peekHeight = getPeekHeight(it)
            }
        }
    }

    /**
     * The item ids 9 and 8 added here must match the branches in onRouteMenuItemClick.
     */
    private fun showRouteMenu(ctx: Context, anchor: View, v: View) {
        PopupMenu(ctx, anchor).apply {
            val menu = menu
            menu.add(Menu.NONE, 9, Menu.NONE, R.string.cache_route_map)
            menu.add(Menu.NONE, 8, Menu.NONE, R.string.started_route_options)
            setOnMenuItemClickListener { item -> onRouteMenuItemClick(item) }
            show()
        }
    }

    /**
     * Returns true for ids 8 and 9, even when 9 starts nothing, and false for any other id so the
     * popup treats it as unhandled.
     */
    private fun onRouteMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            8 -> {
                startActivity(Intent(activity, V11RouteNavigationStylePreferenceActivity::class.java).apply {
                    putExtra("routeId", routeId)
                })
            }
            9 -> {
                // The host must be a TileMapActivity, or the cast throws ClassCastException;
                // without a tiled map layer no caching screen is started.
                if ((activity as TileMapActivity).isMapCachingAllowed()) {
                    val act = requireActivity() as TileMapActivity
                    val intent = Intent(act, CacheMapSpecifyZoomActivity::class.java)
                    val tv = act.getMapView()
                    val tl = tv.tiledMapLayer
                    if (tl != null) {
                        intent.apply {
                            // The caching screen receives the route type as an ordinal, the route
                            // id, the layer's id and name, its minimum zoom as the starting zoom,
                            // and the map view's base scale.
                            putExtra("cacheMapType", CacheMapType.Route.ordinal)
                            putExtra("trackOrRouteId", routeId)
                            putExtra("tcId", tl.layerId)
                            tl.layerName?.let { putExtra("baseLayerUUID", it) }
                            putExtra("zoomStart", tl.minZoomLevel)
                            putExtra("baseScale", tv.baseScale)
                        }
                        act.startActivity(intent)
                    }
                }
            }
            else -> return false
        }
        return true
    }

    private fun onStartButtonClick(v: View) {
        startTracking()
    }

    private fun onRouteDetailsClick(v: View) {
        // Skipped until a route has loaded, because routeId is still -1 before then.
        if (routeId != -1L) {
            val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            intent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(intent)
        }
    }

    private fun onTrackDetailsClick(v: View) {
        DialogHelper.showDialogSafely(activity, EnterNameDialogFragment().apply {
            arguments = Bundle().apply {
                putLong(BaseColumns._ID, routeId)
            }
        })
    }

    private fun onDbItemsClick(v: View) {
        DialogHelper.showDialogSafely(activity, ItemActionFragment().apply {
            arguments = Bundle().apply {
                putLongArray("dbItemIDs", longArrayOf(routeId))
                putInt("dbItemType", 3)
            }
        })
    }

    /**
     * Removes the route navigation overlay and redraws the map before dismissing the sheet, so the
     * route line is not left drawn after closing.
     */
    private fun onCacheClick(v: View) {
        (activity as TileMapActivity).apply {
            getOverlayManager()?.removeOverlay(MapOverlayManager.OVERLAY_TYPES.ROUTE_NAV)
            getMapView().refresh()
        }
        close()
    }

    private fun startTracking() {
        // Does nothing while no route is set. When the host is not a TileMapActivity, the tracking
        // call and onRouteStarted are both skipped. onRouteStarted always gets an empty id array.
        route?.apply {
            val a = requireActivity()
            if (a is TileMapActivity) {
                a.getTrackingService()?.let {
                    it.startNavigableRoute(this)
                }
            }
            (a as? TileMapActivity)?.onRouteStarted(longArrayOf(), this)
        }
    }

    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        // A change reloads the sheet only when it is of route type, the fragment is added and a
        // context exists, and the changed ids include the displayed route.
        if (type == RouteChangeListener.RouteType.ROUTE && isAdded) {
            context?.let { ctx ->
                if (ids.contains(routeId)) {
                    loadRoute(ctx, routeId)
                }
            }
        }
    }

    /**
     * Reads the display values from the companion route, not from the database; id only picks the
     * legend colour via indexOfRoute and becomes routeId. The work is launched on the main
     * dispatcher, so it runs after this call returns and needs the view fields already bound.
     */
    fun loadRoute(ctx: Context, id: Long) {
        val c = route?.routeInfo ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val routeOverlay = (activity as TileMapActivity).getOverlayManager()?.getRouteOverlay()
            routeOverlay?.apply {
                mapLegendView.lineColor = indexOfRoute(id)
                mapLegendView.invalidate()
            }

            tvName.text = c.getName()
            tvDesc.setStringOrHide(c.notes)
            tvActivity.setStringOrHide(c.label)
            tvDate.text = dateUtils.formatDate(c.startTime)

            tvDistance.text = UnitFormatter.formatDistance(c.distance, distanceFormatter).formatWithValue(ctx)
            getTrackingService()?.apply {
                // The start button is hidden only for states 32 and 1024, and nothing in this
                // class makes it visible again.
                if (state == 32 || state == 1024) {
                    btStartRoute.setVisibility(View.GONE)
                }
            }
            // Set after the views update, so a button pressed before the coroutine runs still sees
            // the previous id.
            routeId = id

            onContentUpdated()
        }
    }

    /**
     * @return the peek height of the bottom sheet
     */
    override fun getPeekHeight(ctx: Context): Int {
        // Before layout the container's height is unknown, so the fixed minimum is used.
        // Afterwards the peek is the container's height plus padding; for example, a 120 px
        // container with 16 px padding gives 136.
        return if (containerPeek.isLaidOut) containerPeek.height + resources.getDimensionPixelSize(R.dimen.peekPadding) else resources.getDimensionPixelSize(R.dimen.peekMinHeight)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteDatabase.getOrCreate(ctx)
        // Paired with removeListener in onDestroy, so the registration follows the fragment's
        // lifetime rather than its view's.
        routeMan.addListener(this)

        dateUtils = DateFormatter(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.bottomsheet_route_details, container, false)
        containerPeek = rootView.findViewById(R.id.containerPeek)
        // Posted so that the height is read after the container has been laid out; calling it
        // directly would yield only the minimum height.
        containerPeek.post { updatePeekHeight() }

        mapLegendView = rootView.findViewById(R.id.mapLegendView)
        mapLegendView.setType(MapLegendView.LegendType.LINE)

        tvName = rootView.findViewById(R.id.tvName)
        tvDesc = rootView.findViewById(R.id.tvDesc)
        tvActivity = rootView.findViewById(R.id.tvActivity)
        tvDate = rootView.findViewById(R.id.tvDate)
        tvDistance = rootView.findViewById(R.id.tvDistance)
        tvExtra = rootView.findViewById(R.id.tvExtra)

        btStartRoute = rootView.findViewById<Button>(R.id.btStartRoute).apply {
            setOnClickListener { onStartButtonClick(it) }
            registerActionButton(this)
        }

        rootView.findViewById<Button>(R.id.btRouteDetails).setOnClickListener { onRouteDetailsClick(it) }
        rootView.findViewById<Button>(R.id.btTrackDetails).setOnClickListener { onTrackDetailsClick(it) }
        rootView.findViewById<Button>(R.id.btDbItems).setOnClickListener { onDbItemsClick(it) }
        rootView.findViewById<Button>(R.id.btClose).setOnClickListener { onCacheClick(it) }

        val ctx = requireContext()
        rootView.findViewById<Button>(R.id.btMore).apply {
            setOnClickListener { showRouteMenu(ctx, this, it) }
        }

        // getLong returns 0 when non-null arguments lack the key; -1 applies only when there are
        // no arguments at all. This local shadows the routeId field.
        val routeId = arguments?.getLong("routeId") ?: -1L
        // Called after every view field above is bound, because the launched coroutine writes to
        // them.
        loadRoute(requireContext(), routeId)

        return rootView
    }

    override fun onDestroy() {
        routeMan.removeListener(this)
        // Unregistering needs a context, so it runs only while one is still available.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the route colour and line width keys restyle the legend; postInvalidate queues the
        // redraw on the UI thread.
        if (sharedPreferences != null && key != null) {
            if (key == "pref_route_style_color") {
                // The current legend colour serves as the fallback when no value is stored.
                mapLegendView.lineColor = sharedPreferences.getInt(key, mapLegendView.lineColor)
                mapLegendView.postInvalidate()
            } else if (key == "pref_track_style_line_width_int") {
                mapLegendView.lineWidth = MapStyleDefaults.getRouteLineWidth(requireContext(), sharedPreferences)
                mapLegendView.postInvalidate()
            }
        }
    }

    /**
     * Deleted routes are not acted on here; the sheet keeps showing whatever it last loaded.
     */
    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {
    }
}
