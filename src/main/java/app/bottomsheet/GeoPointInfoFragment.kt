/*
 * Shows a bottom sheet for a tapped map point, with its coordinates, distance and bearing from the
 * last known location, and actions to save, collect, navigate to, route to or open the point
 * elsewhere. onCreate registers the preference listener and creates the coordinate formatter.
 * onCreateView then binds the views, wires the buttons and passes the "gp" argument to
 * showFeatureInfo. showFeatureInfo fills the views, builds a temporary WayPoint and calls
 * loadExtras, which can replace its name and altitude with online lookups. Watched preference
 * changes set needsRefresh, and onResume then runs showFeatureInfo again; updateGotoButton
 * switches the goto button between start and stop by comparing the tracking service's goto
 * position with the waypoint.
 */
package app.bottomsheet

import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.R
import com.miberen.mapapp.SignInListener
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.WayPointLookupCoroutine
import androidx.lifecycle.lifecycleScope
import com.miberen.mapapp.TrackingController
import com.miberen.mapapp.TrackingServiceConnector
import com.miberen.mapapp.WebApiClient
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import app.db.SearchManager
import app.db.WayPointRepository
import app.dialogs.CoordinateFormatDialogFragment
import app.dialogs.ItemActionFragment
import app.geo.PhotonReverseGeocoder
import app.geo.reverseGeocode
import app.route.GeoPoint
import app.route2.RouteBuilder
import app.util.AppLog
import app.util.DialogHelper
import app.util.GeoDistance
import app.util.LastKnownLocator
import app.util.Measure
import app.util.NetworkUtils
import app.util.UnitFormatter
import app.util.openInGoogleNavigation
import app.util.openInMaps
import app.util.openStreetView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Bottom-Sheet to display poi info
 *
 */
class GeoPointInfoFragment : BaseBottomSheetFragment<GeoPoint>(), TrackingServiceConnector.TrackingServiceListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Bound in onCreateView; as lateinit fields, reading any of them before the view is created
     * throws.
     */
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btExtra: Button
    private lateinit var btWeather: Button

    /**
     * The point currently shown; while it is null, the coordinate tap and popup-menu handlers
     * return without acting.
     */
    private var featureInfo: GeoPoint? = null

    /**
     * A WayPoint rebuilt on each showFeatureInfo call, with an empty name and the current time;
     * the lookups fill in its name and altitude, and its id drives startNavigation and
     * updateGotoButton.
     */
    private var waypoint: WayPoint? = null
    private lateinit var coordProvider: LocationFormatter

    /**
     * Set by onSharedPreferenceChanged and cleared in onResume after redrawing, so a settings
     * change takes effect when the user returns to the sheet.
     */
    private var needsRefresh: Boolean = false

    private lateinit var containerPeek: View
    private lateinit var icon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var group: ViewGroup
    private lateinit var btMore: Button
    private lateinit var tvDescription: TextView
    private lateinit var coordsContainer: View

    /**
     * Runs the address and elevation lookups only when a network is available, each behind its own
     * preference; the w3w check below runs in every case and receives the network flag.
     */
    private fun loadExtras(ctx: Context, gp: GeoPoint) {
        val hasNetConnection = NetworkUtils.isNetworkAvailable(ctx)

        if (hasNetConnection) {
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

            // if the preference is set, fetch the location name
            if (sp.getBoolean("mrkr.fetch_loc", false)) {
                // Launched on the Main scope so the result can update views; the blocking geocoder
                // call itself is moved to Dispatchers.IO.
                scope.launch {
                    val address = withContext(Dispatchers.IO) {
                        PhotonReverseGeocoder().reverseGeocode(gp)
                    }

                    // Drops the address if none was found or if the fragment was removed while the
                    // lookup ran.
                    if (address != null && isAdded) {
                        waypoint?.setName(address)
                        tvName.text = address

                        // Peek height is recomputed after 100 ms so the longer name has been laid
                        // out; getPeekHeight falls back to a fixed size until the container is
                        // laid out.
                        containerPeek.postDelayed({
                            context?.also { ctxt ->
                                getBottomSheetBehavior()?.peekHeight = getPeekHeight(ctxt)
                            }
                        }, 100)

                        updateSheet()
                    }
                }
            }
            if (sp.getBoolean("mrkr.fetch_height", false)) {
                // Uses only the first element of the "result" array; an empty array makes
                // getJSONObject(0) throw a JSONException, which the catch below logs.
                WebApiClient.queryByGeoPoint(ctx, gp, {
                    if (isAdded) {
                        try {
                            it.getJSONArray("result").getJSONObject(0)?.also { result ->
                                if (result.has("height")) {
                                    val height = result.getDouble("height")
                                    waypoint?.setAltitude(height.toFloat())
                                    tvElevation.text = "${getString(R.string.altitude)}: ${
                                        UnitFormatter
                                            .formatAltitude(height, null).formatWithValue(ctx)
                                    }"
                                    tvElevation.visibility = View.VISIBLE
                                }
                            }
                        } catch (e: JSONException) {
                            AppLog.logError(e)
                        }
                    }
                }, ElevationErrorHandler())
            } else {
                // Hidden when the preference is off; without a network this view's visibility is
                // left unchanged.
                tvElevation.visibility = View.GONE
            }
        }

        // check for w3w plugin
        withW3wAPIKey(ctx, gp, tvCoordsPlugin, hasNetConnection)
    }

    /**
     * Resolves the text used as label of the point when routing to it.
     *
     * @param p The [GeoPoint] the info is shown for.
     * @return The waypoint name if set, else a text representation of the coordinates.
     */
    private fun resolveCoordText(p: GeoPoint): String {
        // Blank names count as unset: a name of "" or "  " falls back to the formatted
        // coordinates, joined by a single space.
        return waypoint?.getName()?.takeIf { it.isNotBlank() } ?: coordProvider.formatUnit(p, " ")
    }

    /**
     * The user wants to edit the waypoint behind this point-feature.
     */
    private fun editWayPoint(): Boolean {
        // Returns false only when there is no waypoint; every other path, including the rating
        // prompt, returns true.
        val wp = waypoint ?: return false

        // When the rating prompt is shown, the edit is skipped entirely for this tap.
        if (AppHelper.promptRatingIfEligible(requireActivity())) {
            return true
        }

        // A blank name is replaced by the repository's next free name built from the new_wp
        // string, before the lookup coroutine receives the waypoint.
        if (wp.getName().isNullOrBlank()) {
            context?.also { ctx ->
                val wpRepo = WayPointRepository.getOrCreate(ctx)
                wp.setName(wpRepo.nextFreeName(getString(R.string.new_wp)))
            }
        }

        // the address lookup names the point, then the waypoint dialog stores it (TileMapActivity.onWayPointLookupDone)
        (activity as? TileMapActivity)?.let { a ->
            a.lifecycleScope.launch { WayPointLookupCoroutine(wp, a, a.wayPointRepository).invoke(this) }
        }

        return true
    }

    /**
     * Opens the collection dialog for the single temporary waypoint, passed under "tmpWPs" with
     * item type 0.
     */
    private fun addToCollection() {
        val wp = waypoint ?: return

        val activity = requireActivity()
        val dlg = ItemActionFragment()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putParcelableArrayList(
            "tmpWPs",
            arrayListOf(wp)
        )
        dlg.arguments = args

        DialogHelper.showDialogSafely(activity, dlg)
    }

    /**
     * Acts only inside TileMapActivity. A waypoint with an id other than -1 and a connected
     * service goes to TrackingController; otherwise the waypoint is inserted with the map's
     * current zoom and a goto is started for the new id, if a service exists.
     */
    private fun startNavigation() {
        val wp = waypoint ?: return
        val activity = getActivity()

        if (activity != null && activity is TileMapActivity) {

            val tmAct = activity
            val tsc = tmAct.getTrackingService()

            if (wp.getId() != -1L && tsc != null) {
                TrackingController.startNavigation(activity, tsc, wp)
            } else {
                val wpRepo = WayPointRepository.getOrCreate(activity)
                wp.setZoomLevel(tmAct.getMapView().getZoomLevel())
                val newId = wpRepo.insertWayPoint(wp, false)

                val pt = wp.getLocation()

                try {
                    tsc?.startGotoPoint(
                        pt.latitude,
                        pt.longitude,
                        wp.getName(),
                        newId
                    )
                } catch (e: RemoteException) {
                    AppLog.logError(e)
                }
            }

            // Reached in both branches, so the sheet closes once navigation has been requested.
            dismissSheet()
        }
    }

    private fun stopTracking() {
        getTrackingService()?.stopGoto()
    }

    /**
     * Removes the scale overlay from overlay manager 0 when the sheet closes, only while hosted by
     * TileMapActivity.
     */
    override fun onSheetClosed() {
        getActivity()?.also { activity ->
            if (activity is TileMapActivity) {
                (activity as MapHost).getOverlayManager(0)?.removeOverlay(MapOverlayManager.OVERLAY_TYPES.SCALE_OVERLAY)
            }
        }
    }

    /**
     * Show feature info for a tap of a POI.
     *
     * @param ctx The content to work with.
     * @param featureInfo The [GeoPoint].
     */
    fun showFeatureInfo(ctx: Context, featureInfo: GeoPoint) {
        // Writes to the bound views and uses coordProvider, so it may run only after onCreate and
        // onCreateView.
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

        val location = LastKnownLocator.getLastKnownLocation(ctx)

        // Distance, bearing and the route button depend on a last known location; without one only
        // the distance is hidden, and the bearing and route views keep their previous state.
        if (location != null) {
            val distance = geoCalc.distancePointToLocation(featureInfo, location)
            tvDistance.text = UnitFormatter.formatDistance(distance, null).formatWithValue(ctx)
            tvDistance.visibility = View.VISIBLE

            // The bearing is shown by default ("mrkr_bear" defaults to true) and is measured from
            // the user's location toward the point.
            if (sp.getBoolean("mrkr_bear", true)) {
                val b = geoCalc.bearingFromLocation(location, featureInfo)
                tvBearing.text = getString(R.string.bearing) + ": " + UnitFormatter.formatAngle(b.toFloat(), null)
                    .formatWithValue(ctx, Measure.TextStyle2.NORMAL)
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }

            val activity = requireActivity()
            // Casts the activity to TileMapActivity, so this branch requires that host; the route
            // button appears only when the package flag is set and the controller can calculate a
            // route.
            if (RouteBuilder.hasPackageFlag(activity.application)) {
                val tsc = (activity as TileMapActivity).getMapActionController()
                if (tsc != null && tsc.canCalculateRoute()) {
                    btRoute.setOnClickListener {
                        routeTo(featureInfo, resolveCoordText(featureInfo))
                    }
                    btRoute.visibility = View.VISIBLE
                }
            }
        } else {
            tvDistance.visibility = View.GONE
        }

        val searchManager = SearchManager.getInstance(ctx)
        btSearchNearby.visibility = View.GONE
        val coordText = coordProvider.formatUnitWithContext(ctx, featureInfo, " ")
        tvCoords.text = coordText
        // The name shows the coordinates at first; loadExtras replaces it when a reverse-geocoded
        // address arrives.
        tvName.text = coordText

        coordsContainer.visibility = View.VISIBLE

        updateGotoButton()
        btShare.setOnClickListener {
            addToCollection()
        }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        this.featureInfo = featureInfo
        // A fresh waypoint on each call, so a name or altitude found by an earlier lookup is not
        // carried over.
        waypoint = WayPoint("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())

        // Called after the waypoint is assigned, so the lookup callbacks write into this point's
        // waypoint.
        loadExtras(ctx, featureInfo)

        updateSheet()
    }

    override fun isPeekEnabled(): Boolean {
        return true
    }

    /**
     * Once laid out, the height is the peek container's measured height plus one mdAttrSize;
     * before layout it is the fixed peek_height dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.measuredHeight + resources.getDimensionPixelSize(R.dimen.mdAttrSize)
        } else {
            resources.getDimensionPixelSize(R.dimen.peek_height)
        }
    }

    /**
     * Refreshing the peek closes the sheet instead of measuring it again.
     */
    override fun refreshPeek() {
        dismissSheet()
    }

    private val geoCalc = GeoDistance()
    /**
     * A Main-thread scope owned by this fragment; the address lookup launches here and posts its
     * result to the views.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with the unregister call in onDestroy, so the listener lives as long as the
        // fragment instance.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(this)

        val ctx = requireContext()
        // Created here because onCreateView calls showFeatureInfo, which needs the formatter.
        coordProvider = CoordinateFormatFactory.getFormatter(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottomsheet_waypoint_info, container, false)

        containerPeek = view.findViewById(R.id.container_peek)
        icon = view.findViewById(R.id.icon)
        tvName = view.findViewById(R.id.tv_name)
        tvElevation = view.findViewById(R.id.tv_elevation)
        tvBearing = view.findViewById(R.id.tv_bearing)
        tvDistance = view.findViewById(R.id.tv_distance)
        group = view.findViewById(R.id.group)
        tvDescription = view.findViewById(R.id.tv_description)
        coordsContainer = view.findViewById(R.id.container_coords)
        // Tapping the coordinates opens the format dialog for the current point, passed as an
        // AGeoPoint under "gpoint".
        tvCoords = view.findViewById<TextView>(R.id.tv_coords).apply {
            setOnClickListener {
                val p = featureInfo ?: return@setOnClickListener
                val dlg = CoordinateFormatDialogFragment()
                val args = Bundle()
                args.putParcelable("gpoint", AGeoPoint(p))
                dlg.arguments = args
                DialogHelper.showDialogSafely(getActivity(), dlg)
            }
        }
        tvCoordsPlugin = view.findViewById(R.id.tv_coords_plugin)
        // Dismisses the sheet after editWayPoint whatever that call returns; setupPrimaryButton
        // then styles this button as the primary action.
        btSave = view.findViewById<Button>(R.id.bt_save).also {
            it.setOnClickListener {
                editWayPoint()
                dismissSheet()
            }
        }.also { setupPrimaryButton(it) }
        btGoto = view.findViewById(R.id.bt_goto)
        btShare = view.findViewById(R.id.bt_share)
        btShare.setOnClickListener {
            addToCollection()
        }

        btWeather = view.findViewById(R.id.bt_weather)
        btRoute = view.findViewById(R.id.bt_route)
        btSearchNearby = view.findViewById(R.id.bt_search_nearby)
        btExtra = view.findViewById(R.id.bt_extra)
        val ctx = requireContext()
        btMore = view.findViewById<Button>(R.id.bt_more).also { btn ->
            btn.setOnClickListener {
                // Adds items 2, 3 and 1; the click handler maps each id to its action and returns
                // false for unmatched ids, so those clicks are not consumed.
                val pm = PopupMenu(ctx, btMore)
                pm.menu.also { m ->
                    m.add(Menu.NONE, 2, Menu.NONE, getString(R.string.openinmapsapp))
                    m.add(Menu.NONE, 3, Menu.NONE, getString(R.string.sv_open_in_app))
                    m.add(Menu.NONE, 1, Menu.NONE, R.string.map_mrkrs_prefs)
                }
                pm.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        1 -> {
                            startActivity(Intent(activity, V11MapMarkerPreferenceActivity::class.java))
                        }
                        2 -> {
                            featureInfo?.also { p ->
                                p.openInMaps(ctx)
                            }
                        }
                        4 -> {
                            featureInfo?.also { p ->
                                p.openInGoogleNavigation(ctx)
                            }
                        }
                        5 -> {
                            featureInfo?.also { p ->
                                selectPoint(p, null)
                            }
                        }
                        3 -> {
                            featureInfo?.also { p ->
                                p.openStreetView(ctx)
                            }
                        }
                        else -> return@setOnMenuItemClickListener false
                    }
                    return@setOnMenuItemClickListener true
                }
                pm.show()
            }
        }

        util.AppFeatures

        // Without arguments the view is returned empty and showFeatureInfo is not called.
        val args = arguments ?: return view

        // The "gp" argument is read as an AGeoPoint and used as the GeoPoint to display.
        val gp: GeoPoint? = args.getParcelable<AGeoPoint>("gp")

        if (gp != null) {
            showFeatureInfo(ctx, gp)
        }
        this.featureInfo = gp

        return view
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    /**
     * Redraws once after a watched preference changed while the fragment was paused, then clears
     * the flag.
     */
    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            featureInfo?.also { gp ->
                context?.also { ctx ->
                    showFeatureInfo(ctx, gp)
                }
            }
            needsRefresh = false
        }
    }
    /**
     * Only the five listed keys mark the sheet for refresh; a null preferences object or null key
     * is ignored.
     */
    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        if (sp == null) return
        when (key ?: return) {
            "mrkr.fetch_loc",
            "mrkr_coord_w3w",
            "mrkr.fetch_height",
            "mrkr_bear",
            "mrkr_dist" -> this.needsRefresh = true
        }
    }

    /**
     * Updates the goto (aka tracking) button.
     */
    override fun updateGotoButton() {
        // Before the tracking service connects, the button keeps its layout state;
        // onTrackingServiceConnected calls this method again.
        val tsc = getTrackingService() ?: return

        // the service keeps the goto target's position: it is this point's goto when the positions match
        val trackId = tsc.getGotoLocation()?.let { loc ->
            waypoint?.takeIf { it.latitude == loc.latitude && it.longitude == loc.longitude }?.getId()
        } ?: -1L

        // Example: the service's goto is at (48.1, 11.5) and the waypoint, with id 7, sits at
        // exactly those coordinates, so trackId and buttonId are both 7 and the button offers
        // stop; a waypoint with id -1 always offers navigate.
        val btGoto = btGoto
        // Falls back to 0 when there is no waypoint; trackId is then -1, so the button offers
        // navigate.
        val buttonId = waypoint?.getId() ?: 0L

        if (trackId != -1L && trackId == buttonId) {
            btGoto.isSelected = true
            btGoto.setText(R.string.stop_nav)
            btGoto.setOnClickListener {
                stopTracking()
            }
        } else {
            btGoto.isSelected = false
            btGoto.setText(R.string.navigate)
            btGoto.setOnClickListener {
                startNavigation()
            }
        }
        // Enabled in both modes, once a tracking service exists.
        btGoto.isEnabled = true
    }

    /**
     * Connecting to the service is the first point at which getTrackingService can return a value,
     * so the goto button is refreshed here.
     */
    override fun onTrackingServiceConnected(service: com.miberen.mapapp.TrackingService.TrackingBinder) {
        updateGotoButton()
    }

    /**
     * Failures of the elevation query are only logged at debug level; the elevation view keeps its
     * previous state.
     */
    private class ElevationErrorHandler : SignInListener {
        override fun onSignInFailed(errorCode: SignInListener.SignInError, msg: String?) {
            AppLog.logDebug(msg)
        }
    }

    companion object
}
