package com.miberen.mapapp

import android.content.Intent
import com.miberen.mapapp.jpc.AltitudeSettingsActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import app.dialogs.SelectionDialogFragment
import app.util.AppLog
import app.util.DialogHelper
import app.util.Flags
import androidx.lifecycle.lifecycleScope
import app.db.TrackDatabase
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base class for the application's main maps.
 */
abstract class MainMapActivity : TileMapActivity(),
    SelectionDialogFragment.SelectionListener, WayPointSelectionListener, app.dialogs.ConfirmDialog.Callback {

    /** The battery prompt's Proceed (OptionsDialogFragment, action 23170) goes on with the recording start. */
    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        // Only this action code goes on with the recording; any other positive result is ignored.
        if (actionCode == 23170) TrackingController.handleTrackingClick(this, getTrackingService())
    }

    /**
     * The refresh is posted to the UI thread. The toast follows 1000 ms (one second) later through
     * mainHandler and first dismisses any dialog shown by DialogHelper.
     */
    private fun onProVersionBought() {
        AppLog.trace("handleProVersionBought")
        val activity = this
        runOnUiThread { refreshAfterPurchase(activity) }
        mainHandler.postDelayed({ showPurchaseToast(activity) }, 1000)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // results for this request code are not passed on
            4568747 -> {}
            else -> super.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onMainLayoutReady(main: RelativeLayout) {
        // Ads are only set up when a billing check is needed. If consent is required, attaching
        // waits for the consent callback and then happens only when the result asks for a reload.
        if (mPurchaseViewModel.isBillingCheckNeeded()) {
            val layerProvider = getMapAppSpecificsProvider(this)
            val adProvider = layerProvider.createUpdater(this)
            // When createUpdater returns null, no ad provider is attached.
            if (adProvider != null) {
                if (adProvider.isConsentRequired()) {
                    adProvider.requestConsent(this) { consentStatus ->
                        handleBillingResult(
                            layerProvider,
                            this@MainMapActivity,
                            adProvider,
                            consentStatus
                        )
                    }
                } else {
                    attachAdProvider(adProvider)
                }
            }
        }

        // The observer is registered only for non-pro users and is bound to this activity's
        // lifecycle.
        if (!mPurchaseViewModel.isProVersion()) {
            mPurchaseViewModel.getProState().observe(this, Observer { onProStateChanged(this, it) })
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // the item lists; nothing else on the map screen opens them
        menu.add(0, R.string.menu_waypoint_list, 0, R.string.menu_waypoint_list)
        menu.add(0, R.string.menu_track_list, 0, R.string.menu_track_list)
        menu.add(0, R.string.menu_route_list, 0, R.string.menu_route_list)
        menu.add(0, R.string.menu_shapes, 0, R.string.menu_shapes)
        // the waypoints' photos (photogrid.ImageGridViewFragment), which nothing else opens; back closes it
        menu.add(0, R.string.menu_photos, 0, R.string.menu_photos)
        // the folder-based waypoint list (WaypointListFragment): nothing else opens it
        menu.add(0, R.string.menu_waypoint_folders, 0, R.string.menu_waypoint_folders)
        // the folder-based route list (RouteListFragment): nothing else opens it
        menu.add(0, R.string.menu_route_folders, 0, R.string.menu_route_folders)
        // go to a point: the waypoint picker (app.dialogs.WayPointListFragment), which nothing else opens
        menu.add(0, R.string.menu_goto_waypoint, 0, R.string.menu_goto_waypoint)
        // go to coordinates / a waypoint from coordinates: nothing else opens it
        menu.add(0, R.string.wp_from_coordinates, 0, R.string.wp_from_coordinates)
        // track recording: nothing else on the map screen starts or stops it
        val recording = Flags.hasFlag(getTrackingService()?.state ?: 0, 386)
        // One item id serves both start and stop; only the title changes. The state is read when
        // the menu is built, and an unbound service counts as state 0, that is, not recording.
        val recTitle = if (recording) R.string.menu_stop_recording else R.string.menu_record_track
        menu.add(0, R.string.menu_record_track, 0, recTitle)
        // the location checks recording rests on; nothing else opens them
        menu.add(0, R.string.location_diagnostics, 0, R.string.location_diagnostics)
        menu.add(0, R.string.altitude_reference, 0, R.string.altitude_reference)
        // place search: the toolbar's search field, suggesting from the search history, waypoints, tracks, routes, cities
        val search = menu.add(0, R.string.menu_search, 0, R.string.menu_search)
        // The search field collapses into the toolbar item, and is shown there when room allows.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        search.actionView = SearchFieldBinder.create(this)
        menu.add(0, R.string.menu_search_history, 0, R.string.menu_search_history)
        // about, help, recommending and rating the app; nothing else opens them
        menu.add(0, R.string.menu_about, 0, R.string.menu_about)
        menu.add(0, R.string.help, 0, R.string.help)
        menu.add(0, R.string.menu_recommend, 0, R.string.menu_recommend)
        menu.add(0, R.string.menu_rate, 0, R.string.menu_rate)
        // drawing a route by hand: nothing else on the map screen starts the route editor
        menu.add(0, R.string.route_draw, 0, R.string.route_draw)
        // adding a waypoint at the map's centre (app.mapui.WayPointActionMode): nothing else on the map screen starts it
        menu.add(0, R.string.add_waypoint, 0, R.string.add_waypoint)
        // measuring distances and areas: nothing else on the map screen starts the measure mode
        menu.add(0, R.string.menu_measure, 0, R.string.menu_measure)
        // the options screen; nothing else on the map screen opens it
        menu.add(0, R.string.menu_settings, 0, R.string.menu_settings)
        // backup and restore: nothing else on the map screen opens it
        menu.add(0, R.string.menu_backup, 0, R.string.menu_backup)
        menu.add(0, R.string.menu_backup_classic, 0, R.string.menu_backup_classic)
        // caching an area: the box selection (MapActionController.startTrimBox); nothing else on the map screen starts it
        menu.add(0, R.string.menu_cache_map, 0, R.string.menu_cache_map)
        // the cached maps list: otherwise only a finished caching opens it
        menu.add(0, R.string.menu_cached_maps, 0, R.string.menu_cached_maps)
        // the go-pro screen, the subscription page and the go-pro banner test screen: nothing else opens them
        menu.add(0, R.string.menu_go_pro, 0, R.string.menu_go_pro)
        menu.add(0, R.string.menu_manage_subscription, 0, R.string.menu_manage_subscription)
        menu.add(0, R.string.menu_go_pro_banner_test, 0, R.string.menu_go_pro_banner_test)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // These ids are handled in place. The rest are mapped to an activity class below, and
        // unknown ids go to super.
        if (item.itemId == R.string.menu_search_history) {
            startActivity(Intent(this, com.miberen.mapapp.prefs.DeleteSearchHistoryEntriesActivity::class.java))
            return true
        }
        if (item.itemId == R.string.menu_rate) {
            DialogHelper.showDialogSafely(this, RateAppDialogFragment())
            return true
        }
        if (item.itemId == R.string.route_draw) {
            getMapActionController().startNewRouteEditor()
            return true
        }
        if (item.itemId == R.string.add_waypoint) {
            getMapActionController().startAddWaypointMode()
            return true
        }
        if (item.itemId == R.string.menu_measure) {
            getMapActionController().startMeasure()
            return true
        }
        if (item.itemId == R.string.menu_cache_map) {
            // The item is consumed even when canCacheMaps is false, so nothing else handles it.
            if (canCacheMaps()) getMapActionController().startTrimBox()
            return true
        }
        if (item.itemId == R.string.menu_record_track) {
            TrackingController.handleTrackingClick(this, getTrackingService())
            return true
        }
        if (item.itemId == R.string.menu_goto_waypoint) {
            DialogHelper.showDialogSafely(this, app.dialogs.WayPointListFragment())
            return true
        }
        if (item.itemId == R.string.menu_settings) {
            openSettings()
            return true
        }
        if (item.itemId == R.string.menu_photos) {
            // The fragment is added over the content and put on the back stack under "photos", so
            // back removes it.
            supportFragmentManager.beginTransaction().add(android.R.id.content, photogrid.ImageGridViewFragment(), "photos").addToBackStack("photos").commit()
            return true
        }
        // The waypoint, track and route list classes come from the provider, so they can differ
        // per map app.
        val provider = MapAppSpecificsProvider.get(this)
        val listClass = when (item.itemId) {
            R.string.menu_waypoint_list -> provider.getWaypointListClass(this)
            R.string.menu_track_list -> provider.getTrackListClass(this)
            R.string.menu_route_list -> provider.getRouteListClass(this)
            R.string.menu_shapes -> com.miberen.mapapp.shapes.JPCShapeListActivity::class.java
            R.string.menu_waypoint_folders -> WaypointListFragmentActivity::class.java
            R.string.menu_route_folders -> RouteListFragmentActivity::class.java
            R.string.location_diagnostics -> ALocationProviderDiagnosticsActivity::class.java
            R.string.altitude_reference -> AltitudeSettingsActivity::class.java
            R.string.wp_from_coordinates -> AddWaypointFromCoordinatesActivity::class.java
            R.string.menu_about -> AboutActivity::class.java
            R.string.help -> HelpActivity::class.java
            R.string.menu_recommend -> AppRecommendationActivity::class.java
            R.string.menu_backup -> com.miberen.mapapp.backup.JPCBackupActivity::class.java
            R.string.menu_backup_classic -> com.miberen.mapapp.backup.BackupActivity::class.java
            R.string.menu_cached_maps -> CachedMapsListActivity::class.java
            R.string.menu_go_pro -> MiberenInHouseAdsGoProActivity::class.java
            R.string.menu_manage_subscription -> ManageCurrentSubscriptionActivity::class.java
            R.string.menu_go_pro_banner_test -> TestGoProAdBannerActivity::class.java
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, listClass))
        return true
    }

    /** The launcher's `as_action` = `start_trackrecord` (a shortcut) starts recording once the service is bound. */
    override fun onTrackingServiceConnected(service: TrackingService.TrackingBinder) {
        super.onTrackingServiceConnected(service)
        // The extra is removed before acting, so a later reconnection with the same intent does
        // not start recording again. Nothing happens when the state flag already shows recording.
        if (intent.getStringExtra("as_action") == "start_trackrecord") {
            intent.removeExtra("as_action")
            if (!Flags.hasFlag(service.state, 386)) TrackingController.handleTrackingClick(this, service)
        }
    }

    // SaveTrackDialogFragment

    override fun onTrackSaved(name: String, activity: String, desc: String, folderId: Long) {
        // Recording is finished first, then the track is saved asynchronously.
        getTrackingService()?.finishTrackRecording()
        TrackingController.saveTrackAsync(this, name, activity, desc, folderId)
    }

    /** Discard: the recorded points are dropped and the recording ends. */
    override fun onSelectionCancelled() {
        getTrackingService()?.finishTrackRecording()
        // The deletion runs on Dispatchers.IO in lifecycleScope, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { TrackDatabase.getOrCreate(this@MainMapActivity).deleteTrack(64558L) }
    }

    override fun onWayPointSelected(wp: WayPoint) {
        // Without a bound service, no navigation is started.
        TrackingController.startNavigation(this, getTrackingService() ?: return, wp)
    }

    companion object {
        /**
         * Always called on the UI thread, posted from onProVersionBought.
         */
        private fun refreshAfterPurchase(activity: MainMapActivity) {
            activity.getNavigationDrawerFragment()?.refresh()
            activity.adController?.attach(activity)
            activity.adController?.detach(activity)
            activity.updateMapView()
        }

        private fun showPurchaseToast(activity: MainMapActivity) {
            DialogHelper.dismissDialog(activity)
            Toast.makeText(activity, ResourceIds2.proVersionActivated, Toast.LENGTH_LONG).show()
        }

        private fun handleBillingResult(
            layerProvider: LayerProvider,
            activity: MainMapActivity,
            adProvider: BaseAdProvider,
            result: BaseAdProvider.ConsentResult
        ) {
            // The provider is told the consent result whatever it is. Errors are only logged and
            // do not stop the reload check.
            layerProvider.onConsentChecked(activity, result)
            result.error?.let { AppLog.logDebug(it) }
            if (result.shouldReload()) {
                activity.attachAdProvider(adProvider)
            }
        }

        private fun onProStateChanged(activity: MainMapActivity, b: Boolean) {
            // Acts only when the signal is true and the pro version is confirmed. Resetting the
            // value to false keeps a re-delivered LiveData value, for example to a new observer
            // after recreation, from repeating the purchase handling.
            if (b && activity.mPurchaseViewModel.isProVersion()) {
                activity.onProVersionBought()
                activity.mPurchaseViewModel.getProState().value = false
            }
        }
    }
}
