/*
 * Shows one waypoint in a bottom sheet and offers actions on it: go-to navigation, pinning,
 * sharing, routing, editing and opening it in other apps. onCreate sets up the repository, the
 * icon factory and the thumbnail provider. onCreateView then finds the views, wires the buttons
 * and calls showWaypoint with the "featureId" argument; showWaypoint fills the views and stores
 * the loaded waypoint, which later clicks read. The fragment listens to the repository while its
 * view exists: a change to this waypoint reloads it, and any waypoint deletion closes the sheet.
 * Toggling the pin changes the in-memory waypoint first, then saves it on an IO coroutine through
 * WayPointSaveJob.
 */
package app.bottomsheet

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AdManagerProvider
import com.miberen.mapapp.AppStrings2
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R.dimen as DimenIds
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.WaypointIconFactory as MapIcons
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingController
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.R.id as ViewIds
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.WaypointThumbProvider
import app.db.WayPointRepository as IWaypointManager
import app.dialogs.ConfirmDialog as ConfirmActionDialogFragment
import app.dialogs.EditWaypointDialog
import app.dialogs.ItemActionFragment
import app.db.WayPointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.map.layers.WayPointOverlay as WaypointOverlay
import com.miberen.mapapp.R.string as StringRes
import app.route2.RouteBuilder
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.GeoDistance
import app.util.LastKnownLocator
import app.util.Measure
import app.util.NetworkUtils
import app.util.PhotoHelper
import app.util.UnitFormatter
import app.util.openInGoogleNavigation
import app.util.openInMaps
import app.util.openStreetView
import app.util.setStringOrHide
import java.io.File

/**
 * Bottom Sheet UI element showing information (used as information dialog) about a
 * [WayPoint].
 */
class WaypointInfoFragment : BaseBottomSheetFragment<Long>(), RouteChangeListener,
    WaypointThumbProvider.ThumbListener {

    companion object

    /**
     * The waypoint now on display. showWaypoint sets it, to null if the lookup fails, and
     * onRouteChanged replaces it; actions that read it do nothing while it is null.
     */
    private var waypoint: WayPoint? = null

    /**
     * Assigned in onCreate, so it must not be touched earlier; WayPointSaveJob also reads it from
     * an IO thread.
     */
    internal lateinit var wpMan: IWaypointManager

    /** Icon/image provider */
    private lateinit var mapIcons: MapIcons
    private lateinit var waypointThumbProvider: WaypointThumbProvider
    /**
     * Set to true once a thumbnail is on the icon, either at once from tryLoad or later in
     * onThumbnailLoaded; the icon click handler uses it to choose between sharing the first photo
     * and opening the editor.
     */
    private var thumbReady: Boolean = false

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView

    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btWeather: Button
    private lateinit var btRoute: Button
    private lateinit var btPinned: Button
    private lateinit var btClose: Button
    private lateinit var btMore: Button

    private val geoCalc = GeoDistance()

    /**
     * Extra coordinate binding, run only when the "wp.coords" preference is on (default true); it
     * also passes whether a network is available at that moment.
     */
    private fun bindCoords(ctx: Context, wp: WayPoint) {
        val showCoords = PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("wp.coords", true)
        if (showCoords) {
            val online = NetworkUtils.isAvailable(ctx)
            bindCoordinates(ctx, wp.getGeoPoint(), tvCoordsPlugin, online)
        }
    }

    /**
     * Opens the item action dialog for this one waypoint (item type 0, a single-element id array)
     * and then closes the sheet; nothing happens when no waypoint is loaded.
     */
    private fun showAddToDialog() {
        val wpId = waypoint?.getId() ?: return
        val a = requireActivity()

        val e = ItemActionFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", longArrayOf(wpId))
            }
        }
        DialogHelper.showDialogSafely(a, e)

        closeSheet()
    }

    /**
     * The pinned state is stored as the waypoint's read-only flag: when read-only, the button is
     * selected and offers "unpin", otherwise it offers "pin".
     */
    private fun updatePinnedButton(wp: WayPoint) {
        btPinned.apply {
            isSelected = wp.isReadOnly()
            setText(if (wp.isReadOnly()) StringRes.wp_unpin else StringRes.wp_pin)
        }
    }

    /**
     * Shows the edit dialog keyed by "wpId" when an activity is attached; the sheet closes even
     * without an activity, but not when there is no waypoint.
     */
    private fun openEditor() {
        val wpId = waypoint?.getId() ?: return
        activity?.let { act ->
            // the waypoint editor of this build is the edit dialog (as the details screen opens it)
            EditWaypointDialog().apply {
                arguments = Bundle().apply { putLong("wpId", wpId) }
                DialogHelper.showDialogSafely(act, this)
            }
        }
        closeSheet()
    }

    /**
     * The details screen gets the id under "wp.id"; the sheet closes even if no activity is
     * attached.
     */
    private fun openDetailsActivity(wp: WayPoint) {
        activity?.let { act ->
            val intent = Intent(context, WaypointDetailsActivity::class.java)
            intent.putExtra("wp.id", wp.getId())
            act.startActivity(intent)
        }
        closeSheet()
    }

    /**
     * Does nothing until a tracking service is available. The waypoint counts as the current goto
     * target only when its latitude and longitude exactly equal the service's goto location;
     * otherwise -1L is used for comparison. For example, a goto location at the waypoint's exact
     * position turns the button into a selected "stop goto" button, and any other position makes
     * it "start goto".
     */
    override fun updateGotoButton() {
        getTrackingService()?.let { trackingService ->
            // the service keeps the goto target's position: it is this waypoint's goto when the positions match
            val curTrackId = trackingService.getGotoLocation()?.let { loc ->
                waypoint?.takeIf { it.latitude == loc.latitude && it.longitude == loc.longitude }?.getId()
            } ?: -1L

            btGoto.apply {
                val wp = waypoint
                if (wp != null && curTrackId == wp.getId()) {
                    isSelected = true
                    setText(AppStrings2.button_stop_goto)
                    setOnClickListener { stopGoto() }
                } else {
                    isSelected = false
                    setText(AppStrings2.start_goto)
                    setOnClickListener { startGoto() }
                }
                isEnabled = true
            }
        }
    }

    /**
     * Refreshes the goto button once the tracking binder is connected, because updateGotoButton
     * returns without changes while no service is available.
     */
    override fun onServiceConnected(service: TrackingService.TrackingBinder) {
        updateGotoButton()
    }

    /**
     * Navigation starts only when the host is TileMapActivity and has a tracking binder. The sheet
     * still closes in every other case, and the goto button is recomputed afterward.
     */
    private fun startGoto() {
        waypoint?.let {
            val a = requireActivity()

            if (a is TileMapActivity) {
                a.getTrackingService()?.let { binder ->
                    TrackingController.startNavigation(a, binder, it)
                }
            }
            closeSheet()
            updateGotoButton()
        }
    }

    private fun stopGoto() {
        getTrackingService()?.stopGoto()
        dismissSheet()
    }

    /**
     * Picks the icon in this order: a thumbnail if tryLoad binds one, otherwise the drawable for
     * the waypoint's type code, otherwise the icon is hidden. A type code with no icon, or an icon
     * whose drawable cannot be resolved, both hide the view.
     */
    private fun bindWaypoint(ctx: Context, wp: WayPoint) {
        val thumbBound = waypointThumbProvider.tryLoad(wp, ivIcon)
        if (!thumbBound) {
            mapIcons.iconByCode(wp.getType())?.let { mapIcon ->
                ContextCompat.getDrawable(ctx, mapIcon.resId)?.let { drawable ->
                    ivIcon.apply {
                        setImageDrawable(drawable)
                        visibility = View.VISIBLE
                    }
                } ?: ivIcon.apply {
                    visibility = View.GONE
                }
            } ?: ivIcon.apply {
                visibility = View.GONE
            }
        } else
            thumbReady = true

        tvName.apply {
            text = wp.getName()
        }
        tvDesc.setStringOrHide(wp.getDescription())

        // Elevation is shown as the localized label plus the formatted altitude, and is hidden
        // when the waypoint has no altitude.
        if (wp.hasAltitude()) {
            tvElevation.apply {
                val sb = StringBuilder(getString(AppStrings2.elevation))
                sb.append(": ")
                    .append(UnitFormatter.formatAltitude(wp.altitude.toDouble(), null).formatWithValue(ctx))
                text = sb
                visibility = View.VISIBLE
            }
        } else {
            tvElevation.visibility = View.GONE
        }

        // Posted so the peek height is recomputed after the new text has been laid out; before
        // layout, getPeekHeight can only return the fixed fallback height.
        tvName.post {
            context?.let { ctx ->
                bottomSheetBehavior?.peekHeight = getPeekHeight(ctx)
            }
        }

        updatePinnedButton(wp)
    }

    /**
     * Reloads only on waypoint-type changes that include the shown id. Pending thumbnail loads are
     * cancelled before rebinding so a request made for the old data is not applied over the new
     * binding. The field is replaced even when no context is available to rebind.
     */
    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        if (type == RouteChangeListener.RouteType.WAYPOINT) {
            waypoint?.let { wp ->
                if (ids.contains(wp.getId())) {
                    wpMan.getWayPoint(wp.getId())?.let { dbWP ->
                        context?.let { ctx ->
                            waypointThumbProvider.cancelPending()
                            bindWaypoint(ctx, dbWP)
                        }
                        waypoint = dbWP
                    }
                }
            }
        }
    }

    /**
     * The focused waypoint is cleared only when the waypoint overlay is active, but the map view
     * is refreshed whenever the host offers an overlay manager.
     */
    override fun clearWaypointOverlay() {
        val a = activity
        if (a != null && a is TileMapActivity) {
            (a as MapHost).getOverlayManager(0)?.let { omf ->
                if (omf.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.WAY_POINT)) {
                    (omf.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT) as WaypointOverlay).setFocusedWayPoint(null)
                }
                a.getMapView().refresh()
            }
        }
    }

    /**
     * Looks the waypoint up by id and binds every section. When the lookup returns null, no views
     * are touched, yet the field is still set to null and updateSheet still runs.
     */
    fun showWaypoint(ctx: Context, featureId: Long) {
        val wp = wpMan.getWayPoint(featureId)
        if (wp != null) {
            bindWaypoint(ctx, wp)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // distance and bearing
            val lastLoc = LastKnownLocator.getLastKnownLocation(ctx)
            // Distance needs a last known device location. Bearing also needs the "wp.bear"
            // preference, which defaults to off, and is measured from the device position toward
            // the waypoint.
            if (lastLoc != null) {
                tvDistance.apply {
                    val d = geoCalc.locationDistance(wp.getLocation(), lastLoc)
                    text = UnitFormatter.formatDistance(d, null).formatWithValue(ctx)
                    visibility = View.VISIBLE
                }

                if (prefs.getBoolean("wp.bear", false)) {
                    val bearing = geoCalc.bearingBetweenLocations(lastLoc, wp.getLocation())
                    tvBearing.apply {
                        val sb = StringBuilder(getString(AppStrings2.bearing))
                        sb.append(": ")
                        sb.append(UnitFormatter.formatAngle(bearing.toFloat(), null).formatWithValue(ctx, Measure.TextStyle2.NORMAL))
                        text = sb.toString()
                        visibility = View.VISIBLE
                    }
                } else {
                    tvBearing.visibility = View.GONE
                }
            } else {
                tvDistance.visibility = View.GONE
            }

            // The coordinate text uses the formatter chosen from preferences, with a space between
            // parts; the whole container is hidden when "wp.coords" is off.
            if (prefs.getBoolean("wp.coords", true)) {
                val f = CoordinateFormatFactory.getFormatter(ctx, prefs)
                tvCoords.text = f.formatLocationOnly(wp.getLocation(), " ")
                coordsContainer.visibility = View.VISIBLE
            } else {
                coordsContainer.visibility = View.GONE
            }

            val a = requireActivity()

            val application: Application = a.application

            // The route button appears only when the package flag is set and the map action
            // controller exists and can calculate a route.
            if (RouteBuilder.hasPackageFlag(application)) {
                val mapActionCallback = (a as TileMapActivity).getMapActionController()
                if (mapActionCallback != null && mapActionCallback.canCalculateRoute()) {
                    btRoute.apply {
                        setOnClickListener { onRouteClick(wp, wp.getName()) }
                        visibility = View.VISIBLE
                    }
                } else {
                    btRoute.visibility = View.GONE
                }
            } else {
                btRoute.apply {
                    visibility = View.GONE
                }
            }

            // The weather button is always hidden here.
            btWeather.visibility = View.GONE

            // Closing removes the waypoint from the map overlay only when it is not pinned
            // (read-only), so pinned waypoints stay drawn. When the last waypoint leaves the
            // overlay, the overlay itself is removed. The sheet is dismissed only when the host is
            // TileMapActivity.
            btClose.setOnClickListener {
                if (a is TileMapActivity) {
                    val feature = waypoint
                    if (feature != null && !feature.isReadOnly()) {
                        val mapHost = a as MapHost
                        val omf = mapHost.getOverlayManager(0)
                        val overlay = omf?.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT) as WaypointOverlay?
                        if (overlay != null) {
                            overlay.removeById(featureId)
                            if (overlay.getWayPointCount() == 0) {
                                omf?.removeOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT)
                            }
                        }
                        (mapHost.getMapView() as ScreenTileMapView2).refresh()
                    }
                    dismissSheet()
                }
            }

            bindCoords(ctx, wp)
        }

        // Stored after binding, so the listeners set up above read the new waypoint when clicked.
        waypoint = wp
        updateSheet()
    }

    /**
     * Thumbnails arrive asynchronously, so one that arrives after the fragment was removed, or
     * while the activity is unusable, is dropped.
     */
    override fun onThumbnailLoaded(itemId: Long, bmp: Bitmap) {
        if (isAdded && DeviceUtils.isUsable(activity)) {
            ivIcon.setImageBitmap(bmp)
            thumbReady = true
            AppLog.logDebug("thumbReady")
        }
    }

    /**
     * Once laid out, the peek height is the peek container's height plus a spacing dimension; for
     * example, a 200 px container plus 16 px spacing gives 216 px. Before layout it falls back to
     * a fixed dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        if (containerPeek.isLaidOut) {
            return containerPeek.height + resources.getDimensionPixelSize(DimenIds.spacing_now_wps_peek_height)
        } else {
            return resources.getDimensionPixelSize(DimenIds.waypoints_peek_height)
        }
    }

    /**
     * Clears the waypoint focus on the map before the base class hides the sheet.
     */
    override fun onHide() {
        clearWaypointOverlay()
        super.onHide()
    }

    /**
     * Creates the collaborators here because onCreateView and showWaypoint depend on them being
     * ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        wpMan = IWaypointManager.getOrCreate(ctx)

        mapIcons = MapIcons(ctx)
        waypointThumbProvider = WaypointThumbProvider(ctx, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.V11_BS_WP_INFO, container, false)

        containerPeek = v.findViewById(ViewIds.peek_container)
        ivIcon = v.findViewById(ViewIds.icon)
        tvName = v.findViewById(ViewIds.name)
        tvDesc = v.findViewById(ViewIds.desc)
        tvElevation = v.findViewById(ViewIds.elevation)
        tvBearing = v.findViewById(ViewIds.bearing)
        tvDistance = v.findViewById(ViewIds.distance)
        coordsContainer = v.findViewById(ViewIds.coords_container)
        tvCoords = v.findViewById(ViewIds.coords)
        tvCoordsPlugin = v.findViewById(ViewIds.coords_plugin)

        // Only styled here; its text and click listener are set by updateGotoButton.
        btGoto = v.findViewById<Button>(ViewIds.button_go_to).apply {
            styleButton(this)
        }

        btShare = v.findViewById<Button>(ViewIds.button_share).apply {
            setOnClickListener { showAddToDialog() }
        }

        btRoute = v.findViewById(ViewIds.button_r_from_here)
        btWeather = v.findViewById(ViewIds.button_weather_forecast)

        // Flips the read-only flag in memory and updates the button at once, then persists the
        // change on an IO coroutine, so the UI does not wait for storage.
        btPinned = v.findViewById<Button>(ViewIds.button_pinned).apply {
            setOnClickListener {
                waypoint?.let { wp ->
                    wp.setReadOnly(!wp.isReadOnly())
                    updatePinnedButton(wp)
                    CoroutineScope(Dispatchers.IO).launch(block = WayPointSaveJob(this@WaypointInfoFragment, wp))
                }
            }
        }

        btClose = v.findViewById(ViewIds.batton_close)

        AdManagerProvider.get(context).prepare()

        val ctx = requireContext()

        // -1L is used when the fragment has no arguments; only a real id gets the photo-or-editor
        // icon handler and a full bind.
        val featureId = arguments?.getLong("featureId") ?: -1L
        if (featureId != -1L) {
            // With a thumbnail showing, a tap shares the first stored photo through a share URI
            // and does nothing if there are no photos; without a thumbnail, the tap opens the
            // editor.
            ivIcon.setOnClickListener {
                if (thumbReady) {
                    val photos = wpMan.getPhotos(featureId)
                    if (photos.isNotEmpty()) {
                        val media = photos.first()
                        val f = File(media.filePath)
                        PhotoHelper.let { helper ->
                            val uri = helper.getShareUri(ctx, f)
                            helper.shareImage(ctx, uri)
                        }
                    }
                } else openEditor()
            }
            showWaypoint(ctx, featureId)
        }

        if (featureId == -1L) ivIcon.setOnClickListener {
            openEditor()
        }

        btMore = v.findViewById<Button>(ViewIds.button_more).apply {
            setOnClickListener {
                // Menu items are added in display order (edit, details, show on map, maps app,
                // navigation, options), while the handler below dispatches on their numeric ids,
                // not on their position.
                PopupMenu(ctx, btMore).apply {
                    menu.add(Menu.NONE, 1, Menu.NONE, AppStrings2.ui_edit)
                    menu.add(Menu.NONE, 0, Menu.NONE, StringRes.details)
                    menu.add(Menu.NONE, 6, Menu.NONE, StringRes.show_on_map)
                    menu.add(Menu.NONE, 3, Menu.NONE, getString(AppStrings2.open_in_maps_app))
                    menu.add(Menu.NONE, 5, Menu.NONE, getString(AppStrings2.open_in_google_navigation))
                    menu.add(Menu.NONE, 2, Menu.NONE, AppStrings2.ui_options)

                    setOnMenuItemClickListener { mi ->
                        when (mi.itemId) {
                            0 -> {
                                waypoint?.let { wp -> openDetailsActivity(wp) }
                                true
                            }
                            1 -> {
                                openEditor()
                                true
                            }
                            2 -> {
                                startActivity(Intent(activity, V11MapWaypointsPreferenceActivity::class.java))
                                true
                            }
                            3 -> {
                                waypoint?.let { wp -> wp.openInMaps(ctx) }
                                true
                            }
                            4 -> {
                                waypoint?.openStreetView(ctx)
                                true
                            }
                            5 -> {
                                waypoint?.openInGoogleNavigation(ctx)
                                true
                            }
                            // Brings up the map activity with SINGLE_TOP and view extras that
                            // carry this waypoint's id as a one-element array.
                            6 -> {
                                waypoint?.let { wp ->
                                    startActivity(Intent(ctx, MapAppSpecificsProvider.get(ctx).getMapActivityClass()).apply {
                                        action = Intent.ACTION_VIEW
                                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                                        putExtra("wps_ids", longArrayOf(wp.getId()))
                                    })
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    show()
                }
            }
        }

        // Paired with removeListener in onDestroyView, so repository callbacks arrive only while
        // the views they update exist.
        wpMan.addListener(this)

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        wpMan.removeListener(this)
    }

    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {
        // Any waypoint deletion closes an attached sheet, whichever ids were deleted.
        if (type == RouteChangeListener.RouteType.WAYPOINT && isAdded) {
            dismissSheet()
        }
    }

    /**
     * A suspend function type usable directly as a launch block; it keeps the fragment referenced
     * until the save finishes, and it saves the pin state through the fragment's repository on
     * Dispatchers.IO.
     */
    class WayPointSaveJob(private val fragment: WaypointInfoFragment, private val point: WayPoint) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            // Stores the waypoint off the main thread
            withContext(Dispatchers.IO) {
                val wpMan: WayPointRepository = fragment.wpMan
                wpMan.updatePinned(point)
            }
        }
    }
}
