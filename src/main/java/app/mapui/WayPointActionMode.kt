/*
 * Runs the waypoint-creation mode on the map. Creation builds three menu items, a custom title
 * view for coordinates and the format name, and a floating save button, and hides the map
 * controls. When the crosshair overlay exists, it also starts a CoordinateHandler that keeps the
 * coordinate text current. Saving takes the crosshair pivot (or the map center) as the position
 * and names it with the store's next free name. When online, it first looks up a name and address
 * on a coroutine, then shows the waypoint dialog with folders. Showing that dialog finishes the
 * mode, whose destroy callback stops updates, removes the overlay, restores the controls and fades
 * out the button.
 */
package app.mapui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.db.WayPointRepository
import app.dialogs.CoordinateFormatDialogFragment
import app.dialogs.EditWaypointDialog
import app.geo.PhotonReverseGeocoder
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R.bool as ResourceFlags
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.NetUtils
import app.util.NetworkUtils
import app.util.ScreenHelper
import app.util.ViewAnimator2
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * [ActionMode] for creating waypoints.
 */
class WayPointActionMode(private val mapActivity: TileMapActivity) : ActionMode.Callback {

    /**
     * The application context is used for resources, preferences, the store and the network check,
     * so none of these hold the activity.
     */
    private val appContext = mapActivity.applicationContext

    /**
     * App resources.
     */
    private val resources = appContext.resources

    /**
     * The inflater to inflate layouts.
     */
    private val inflater = mapActivity.layoutInflater

    /**
     * The text view to show the name of selected coordinates format.
     */
    private lateinit var tvType: TextView

    /**
     * The map view.
     */
    private val mapView: TiledMapView = mapActivity.getMapView()

    /**
     * The save button is added to this container on creation and faded out and removed on destroy.
     */
    private val buttonContainer = mapActivity.getMapContainer()

    /**
     * Stays null when creation finds no crosshair overlay. refreshCoordProvider and destroy then
     * do nothing with it.
     */
    private var coordHandler: CoordinateHandler? = null

    private lateinit var saveBT: FloatingActionButton

    /**
     * When null or not yet initialized, createWayPoint uses the map center instead of the
     * crosshair pivot.
     */
    private var overlay: CrosshairLayer? = null

    /**
     * The repository to access the waypoints.
     */
    private val store = WayPointRepository.getOrCreate(appContext)

    /**
     * Called when an action item is clicked.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // This menu item and the save button both lead to saveCurrentPosition.
            MENU_ITEM_FIRST -> {
                saveCurrentPosition()
                return true
            }

            MENU_ITEM_FIRST + 1 -> {
                // Uses the map center, not the crosshair pivot that createWayPoint prefers.
                val pos = mapView.getMapCenter(AGeoPoint())
                mapActivity.usePosition(pos.latitude, pos.longitude)
                val controller = mapActivity.getMapActionController()
                val wpActionMode = controller?.addWaypointActionMode
                wpActionMode?.finish()
                return true
            }

            MENU_ITEM_FIRST + 2 -> {
                try {
                    // The target class name comes from a string resource. If the class is missing,
                    // the error is logged and the method falls through to return false.
                    val actCls = Class.forName(appContext.getString(ResourceIds2.activity_class_name))
                    val intent =
                        Intent(appContext, actCls)
                    mapActivity.startActivity(intent)
                    return true
                } catch (e: ClassNotFoundException) {
                    AppLog.logErrorTagged(e)
                }

            }
        }
        return false
    }

    /**
     * Called if action mode is started.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_ITEM_FIRST, Menu.NONE, ResourceIds2.add_waypoint)
            .setIcon(DrawableRes.ic_add_waypoint)
            .apply {
                val isTwoPane = resources.getBoolean(ResourceFlags.is_two_pane)
                val landscapeMode = resources.getBoolean(AppResources.is_landscape)
                val screenSize = ScreenHelper.getScreenLayoutSize(appContext)
                val isLargeScreen =
                    screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                            || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE

                // The add item is shown in the bar on two-pane, landscape, large or xlarge
                // layouts; otherwise it goes to the overflow menu.
                setShowAsAction(if (isTwoPane || landscapeMode || isLargeScreen) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            }

        menu.add(Menu.NONE, MENU_ITEM_FIRST + 1, Menu.NONE, ResourceIds2.use_position)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, MENU_ITEM_FIRST + 2, Menu.NONE, ResourceIds2.open_activity)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val customVIew = inflater.inflate(ResourceIdTable.actionmode_waypoint, null)
        val coords = customVIew.findViewById<TextView>(ResourceIds.tv_coords)
        // tvType must be assigned here, because loadCoordProvider below writes the format name
        // into it.
        tvType = customVIew.findViewById(ResourceIds.tv_type)
        mode.customView = customVIew
        customVIew.setOnClickListener { onPointClick(it) }

        // It is inflated against the container without attaching, so layoutParams exist. The cast
        // expects the container to produce RelativeLayout params.
        saveBT = (inflater.inflate(ResourceIdTable.fab_save_waypoint, buttonContainer, false) as FloatingActionButton).apply {

            /*
             * Place the view to the buttom right of the view.
             */
            (layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            // Added with the params just changed, so the button sits at the bottom right.
            buttonContainer.addView(this, layoutParams)
            ViewAnimator2.fadeIn(mapActivity, this)
        }

        saveBT.setOnClickListener { onSaveClick(it) }

        val coordProv = loadCoordProvider()

        val overlayManager = mapActivity.getOverlayManager()
        // 1 is the add-waypoint overlay
        val crossHairOverlay = overlayManager?.getOverlay(MapOverlayManager.OVERLAY_TYPES.ALT_ORIGIN) as CrosshairLayer?
        mapActivity.hideMapControls()
        mapActivity.hideZoomControls()
        mapActivity.hideCompass()
        mapActivity.hideLocationButton()
        mapActivity.hideScaleBar()

        // Without the overlay no handler is started, and the coordinates text view is never
        // filled.
        if (crossHairOverlay != null) {
            crossHairOverlay.let {
                val handler = CoordinateHandler(mapView, it, coordProv, coords)
                handler.scheduleUpdate()
                coordHandler = handler
                overlay = it
            }
        }

        return true
    }

    /**
     * Looks up an address for the waypoint, then shows the folder picker.
     */
    private fun resolveAddressAndSave(point: WayPoint) {
        // The progress message is hidden at the end of the coroutine, whatever the lookup
        // returned.
        mapActivity.showProgressMessage(appContext.getString(ResourceIds2.looking_up_address))

        CoroutineScope(Dispatchers.Main).launch {
            val geocoder = PhotonReverseGeocoder()
            // Only the URL build and the fetch run on the IO dispatcher; parsing and UI updates
            // run back on Main.
            val httpResult = withContext(Dispatchers.IO) {
                val urlStr = geocoder.buildReverseUrl(point.getLocation().latitude, point.getLocation().longitude)
                NetUtils().fetchText(urlStr, 1000, 1500)
            }

            // A null result skips parsing. The picker is still shown with the name set in
            // saveCurrentPosition.
            httpResult.getResult()?.let { jsonStr ->
                if (DeviceUtils.isUsable(mapActivity)) {
                    try {
                        // A JSON error is logged, and the point keeps whatever name and
                        // description it had.
                        val json = JSONObject(jsonStr)
                        val name = geocoder.getFeatureName(json)
                        val address = geocoder.parseAddress(json)

                        // The geocoded name replaces the existing one only when it is non-null.
                        // The description is always set from the parsed address.
                        name?.let {
                            point.setName(it)
                        }

                        point.setDescription(address)
                    } catch (e: JSONException) {
                        AppLog.logErrorTagged(e)
                    }

                    // If the name ended up blank, a fresh one is taken from the store with an
                    // empty base.
                    if (point.getName().isNullOrBlank()) {
                        point.setName(store.nextFreeName(""))
                    }
                }
            }

            mapActivity.hideProgressMessage()
            showFolderPicker(point)
        }
    }

    /**
     * Load the coord format provider according to users preferences.
     */
    private fun loadCoordProvider(): LocationFormatter {
        // The preferences are read on every call, so refreshCoordProvider picks up a changed
        // format.
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val coordProv = CoordinateFormatFactory.getFormatter(appContext, prefs)
        tvType.text = coordProv.getDisplayName(appContext)
        return coordProv
    }

    /**
     * Creates a new waypoint.
     */
    private fun createWayPoint(name: String): WayPoint {
        /*
         * Either get the crosshairs position --> or the current map center.
         */
        val pos = AGeoPoint()

        val ch = overlay

        if (ch != null && ch.isInitialized()) {
            // Called with null, and the returned point's coordinates are converted to a geo
            // position.
            val pivot = ch.getPivot(null)
            mapView.screenToGeo(pivot.x.toFloat(), pivot.y.toFloat(), pos)

        } else {
            mapView.getMapCenter(pos)
        }

        // The waypoint stores the creation time and the current zoom level along with the
        // position.
        return WayPoint(name, pos.latitude, pos.longitude, System.currentTimeMillis(), mapView.zoomLevel)
    }

    /**
     * Refresh coordinate provider.
     */
    fun refreshCoordProvider() {
        coordHandler?.setCoordProvider(loadCoordProvider())
    }

    /**
     * Called if action mode ends.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        // Pending updates are cancelled before the handler is dropped, so no queued message writes
        // to the text after the mode ends.
        coordHandler?.cancelUpdate()
        coordHandler = null

        val overlayManager = mapActivity.getOverlayManager()
        // 1 is the add-waypoint overlay
        overlayManager?.removeOverlay(MapOverlayManager.OVERLAY_TYPES.ALT_ORIGIN)
        mapActivity.showMapControls()
        mapActivity.showZoomControls()
        mapActivity.showCompass()
        mapActivity.showLocationButton()
        mapActivity.showScaleBar()

        ViewAnimator2.fadeOutAndRemove(appContext, buttonContainer, saveBT)

        val controller = mapActivity.getMapActionController()
        controller?.addWaypointActionMode = null
    }

    /**
     * called if action is prepared.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    /**
     * Handle clicks on the coord view.
     * Shows the coordinate format dialog.
     */
    private fun onPointClick(v: View) {
        /*
         * Create the center point and start the coordinate format dialog
         */
        val p = mapView.getMapCenter(AGeoPoint())
        // The dialog receives the map center under the key "gpoint".
        CoordinateFormatDialogFragment().apply {
            arguments = Bundle().also { b -> b.putParcelable("gpoint", p) }
            DialogHelper.showDialogSafely(mapActivity, this)
        }
    }

    /**
     * Handle clicks onto the FAB.
     */
    private fun onSaveClick(view: View) {
        saveCurrentPosition()
    }

    /**
     * Save the current position.
     */
    private fun saveCurrentPosition() {
        // If a rating prompt is shown, nothing is saved, and the user has to save again.
        if (AppHelper.promptRatingIfEligible(mapActivity)) return

        val baseStr = appContext.getString(StringRes.waypoint_base_name)
        // The name is the store's next free name built from the localized base name.
        val wp = createWayPoint(store.nextFreeName(baseStr))

        // Offline, the address lookup is skipped and the picker opens straight away.
        if (NetworkUtils.isOnline(appContext)) {
            resolveAddressAndSave(wp)
        } else {
            showFolderPicker(wp)
        }
    }

    /**
     * Display folder picker and store the waypoint.
     */
    private fun showFolderPicker(point: WayPoint) {
        val dfrag = EditWaypointDialog()

        Bundle().also { b ->
            b.putBoolean("show_folders", true)
            // The dialog gets the waypoint and is told to show folders, so the save happens from
            // there.
            b.putParcelable("wp_parc", point)
            dfrag.arguments = b
        }
        DialogHelper.showDialogSafely(mapActivity, dfrag)

        // The mode ends right after the dialog is shown, which triggers the cleanup in
        // onDestroyActionMode.
        mapActivity.getMapActionController()?.let {
            it.addWaypointActionMode?.finish()
        }
    }

    companion object {
        /**
         * Menu ids are offsets from this base: add is base, use-position is base + 1 and
         * open-activity is base + 2.
         */
        private const val MENU_ITEM_FIRST = 101
    }
}
