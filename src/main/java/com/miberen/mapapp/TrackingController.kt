/*
 * A singleton that holds the map screen's tracking logic. It checks location permissions and GPS,
 * shows the prompts that gate a recording, and drives the bound TrackingBinder to start or stop
 * locate-me, track recording, go-to navigation and route following. Most public entry points run a
 * chain of guards (permission request, GPS check, sometimes a pending dialog) and return early
 * when one fails. The request codes 18 to 21 tell apart which flow asked. The dialogShown flag,
 * lastWayPoint and pendingRouteId are kept in the object, so they outlive any one activity. Most
 * binder calls log a RemoteException and treat it as failure.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.dialogs.BackgroundLocationDialog
import app.dialogs.BackgroundPermissionDialog
import app.dialogs.LocationPermissionDialogFragment
import app.dialogs.LocationSettingsDialogFragment
import app.dialogs.OptionsDialogFragment
import com.miberen.mapapp.R.string as ExtraStringResources
import app.util.BatteryOptimizationHelper
import app.util.DialogHelper
import app.util.Flags
import app.util.AppLog as Logger
import app.util.PermissionHelper
import com.miberen.mapapp.TrackingService.TrackingBinder
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.NavigableRoute
import com.miberen.mapapp.R.string as StringRes
import app.route.RouteInfo
import routenav.NavigableRouteBuilder

object TrackingController {
    /** A part of the map screen that uses its bound tracking service (the search-result sheet's go-to). */
    interface TrackingServiceListener {
        /**
         * Resolves the binder through the hosting activity, so it is non-null only when the
         * implementer is a Fragment attached to a TileMapActivity.
         */
        val trackingBinder: TrackingBinder?
            get() = ((this as? androidx.fragment.app.Fragment)?.activity as? TileMapActivity)?.getTrackingService()
    }


    // Set once one of the optional prompts before tracking has been shown
    private var dialogShown = false
    /**
     * Set by startNavigation before its checks, so it holds the waypoint even when the start was
     * cut short by a permission request or disabled GPS.
     */
    var lastWayPoint: WayPoint? = null
        private set
    /**
     * Stays -1 until startRoute stores a route id, which happens before the permission request and
     * not at all with the mock GPS provider.
     */
    var pendingRouteId: Long = -1
        private set
    /**
     * routeId is filled only on the startRouteById path and navRoute only on the navigable-route
     * path; failures carry just started = false.
     */
    data class StartRouteResult(
        val started: Boolean,
        val routeId: Long? = null,
        val navRoute: NavigableRoute? = null,
    )
    fun hasFineLocationPermission(activity: FragmentActivity): Boolean {

        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts a request and
     * returns false so the caller stops, and the outcome arrives later under requestCode.
     */
    private fun requestFineLocationPermission(
        activity: FragmentActivity,
        requestCode: Int
    ): Boolean {

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // The resource switch can force the rationale dialog even when the system would
                // not ask for one; the dialog receives the request code under "reqCode".
                val showDialog =
                    activity.resources.getBoolean(AppResources.permissionRationaleDialog) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )

                if (showDialog) {

                    val dlg = LocationPermissionDialogFragment().apply {
                        arguments = Bundle().apply {
                            putInt("reqCode", requestCode)
                        }
                    }

                    app.util.DialogHelper.showDialogSafely(activity, dlg)

                } else {

                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        requestCode
                    )
                }

            } else {

                // Below Q the request goes through PermissionHelper with no rationale step.
                PermissionHelper.requestPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    requestCode
                )
            }

            return false
        }

        return true
    }

    /**
     * Asks for fine location when a usable provider exists and coarse otherwise, returning false
     * while a request is pending. Example: GPS hardware present but its provider switched off
     * makes it ask only for coarse.
     */
    private fun requestLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {

        // On the Amazon store, a device without GPS passes with no permission check at all.
        if (StoreVendorInfo.getProvider() == StoreVendor.AMAZON && !AppHelper.hasGps(activity)) {
            return true
        }

        val appCtx = activity.applicationContext

        val permissionsNeeded = if (isLocationProviderUsable(appCtx)) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }

        if (ContextCompat.checkSelfPermission(
                activity,
                permissionsNeeded
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            PermissionHelper.requestPermission(
                activity,
                permissionsNeeded,
                requestCode
            )

            return false
        }

        return true
    }

    /**
     * The mock provider counts as usable even without GPS hardware; otherwise it needs both GPS
     * hardware and an enabled GPS provider.
     */
    private fun isLocationProviderUsable(ctx: Context): Boolean {

        return when {

            isMockGpsProvider(ctx) -> true

            AppHelper.hasGps(ctx) -> {

                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

            }

            else -> false
        }
    }

    fun isGpsProviderEnabled(ctx: Context): Boolean {

        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun isMockGpsProvider(ctx: Context): Boolean {
        return AppHelper.getLocationProviderTypeId(ctx) == "ALocationProviderGPSMouse"
    }

    /**
     * A dialog already under "dlg.gps" is removed in the same transaction before the new one is
     * shown; showGpsSettingsDialog uses the same tag, so the two replace each other.
     */
    private fun showGpsDialog(activity: FragmentActivity) {

        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()

        fm.findFragmentByTag("dlg.gps")?.let { ft.remove(it) }

        LocationSettingsDialogFragment().show(ft, "dlg.gps")
    }

    /**
     * Unlike isLocationProviderUsable, this makes no exception for the mock provider; when GPS is
     * off it shows the dialog and returns false.
     */
    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {

        if (!isGpsProviderEnabled(ctx)) {

            showGpsDialog(ctx)

            return false
        }

        return true
    }
    /**
     * Toggles locate-me under request code 18, with fine or coarse permission as
     * requestLocationPermission picks.
     */
    fun toggleTracking(act: FragmentActivity, service: TrackingBinder?) {

        if (service == null) return

        if (!requestLocationPermission(act, 18)) return

        try {

            val state = service.state

            // When Flags.hasFlag reports mask 4108, locate-me is stopped; otherwise it is started,
            // and of the start results only 3 opens the GPS settings dialog with its own title and
            // message.
            if (Flags.hasFlag(state, 4108)) {

                service.stopLocateMe()

            } else {

                val res = service.startLocateMe()

                if (res == 3) {
                    showGpsSettingsDialog(act)
                }
            }

        } catch (re: RemoteException) {
            Logger.logError(re)
        }
    }

    fun showGpsSettingsDialog(act: FragmentActivity) {

        val fm = act.supportFragmentManager
        val ft = fm.beginTransaction()

        fm.findFragmentByTag("dlg.gps")?.let { ft.remove(it) }

        val dlg = LocationSettingsDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", act.getString(ResourceIds2.gpsDialogTitle))
                putString("msg", act.getString(ResourceIds2.gpsDialogMessage))
            }
        }

        dlg.show(ft, "dlg.gps")
    }

    /**
     * Deletes track trackId on the IO dispatcher first, then shows the toast and starts the
     * service back on Main, so recording begins only after the deletion finished.
     */
    fun startRouteTracking(
        frgAct: FragmentActivity,
        service: TrackingBinder,
        trackId: Long
    ) {

        CoroutineScope(Dispatchers.Main).launch {

            withContext(Dispatchers.IO) {
                TrackDatabase.getOrCreate(frgAct).deleteTrack(trackId)
            }

            Toast.makeText(
                frgAct,
                ResourceIds2.trackDeleted,
                Toast.LENGTH_SHORT
            ).show()

            startTrackingService(frgAct, service)
        }
    }

    fun startTrackingService(ctx: FragmentActivity, service: TrackingBinder?) {

        if (service != null) {

            // Request code 20; both checks return early while a permission request or the GPS
            // dialog is pending.
            if (!requestFineLocationPermission(ctx, 20)) return
            if (!ensureGpsEnabled(ctx)) return

            try {
                // Read before startTracking, so it reflects the state prior to the call. Infix and
                // binds tighter than ==, so state 6 gives 2 (not fresh) and state 4 gives 0
                // (fresh).
                val fresh = service.state and 2 == 0
                if (service.startTracking() && fresh && service.stopLocations.isNotEmpty()) {
                    // the stop locations this recording uses; those switched off in 10 s are dropped
                    app.jpc.ui.UsedStopLocationsDialogFragment.usedStops = service.stopLocations
                    // usedStops is assigned just above, so both of the dialog's static fields are
                    // filled before show is called.
                    app.jpc.ui.UsedStopLocationsDialogFragment.trackingService = service
                    app.jpc.ui.UsedStopLocationsDialogFragment().show(ctx.supportFragmentManager, "stopLocsDlg")
                }
            } catch (re: RemoteException) {
                Logger.logError(re)
            }
        }
    }

    /**
     * Runs the gates before recording in order and stops at the first one that shows something:
     * unsaved points, fine permission, the pre-Q background prompt, battery exemption, then
     * background location. The service starts only when all of them pass; after each prompt
     * another call is needed.
     */
    private fun startTracking(activity: FragmentActivity, service: TrackingBinder) {

        val db = TrackDatabase.getOrCreate(activity)

        // Points left from an earlier recording lead to UnsavedTrackDataActivity with a fade
        // instead of a start.
        if (db.hasRecordedPoints()) {

            val intent = Intent(activity, UnsavedTrackDataActivity::class.java)

            val options = ActivityOptionsCompat.makeCustomAnimation(
                activity,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            ).toBundle()

            activity.startActivity(intent, options)

            return
        }

        if (!hasFineLocationPermission(activity)) {

            requestFineLocationPermission(
                activity,
                20
            )

            return
        }

        // Not guarded by dialogShown, so this prompt returns on every call below Q while
        // needsPrompt holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            BackgroundPermissionDialog.needsPrompt(activity)
        ) {

            DialogHelper.showDialogSafely(activity, BackgroundPermissionDialog())
            return
        }

        if (BatteryOptimizationHelper.needsBatteryExemption(activity) && !dialogShown) {

            DialogHelper.showDialogSafely(activity, OptionsDialogFragment())
            dialogShown = true
            return
        }

        // Below Q, hasBackgroundLocationPermission is always true, so this step only applies from
        // Q on.
        if (!hasBackgroundLocationPermission(activity) && !dialogShown) {

            DialogHelper.showDialogSafely(activity, BackgroundLocationDialog())
            dialogShown = true
            return
        }

        startTrackingService(activity, service)
    }

    /**
     * With recorded points, the user is asked to save through SaveTrackDialogFragment and
     * recording is not finished here. With none, the binder finishes recording at once and a toast
     * confirms it.
     */
    private fun stopTracking(activity: FragmentActivity, service: TrackingBinder) {

        try {

            val db = TrackDatabase.getOrCreate(activity)

            if (db.hasRecordedPoints()) {
                DialogHelper.showDialogSafely(activity, SaveTrackDialogFragment())
            } else {
                service.finishTrackRecording()
                Toast.makeText(activity, ResourceIds2.trackRecordingStopped, Toast.LENGTH_SHORT).show()
            }

        } catch (re: RemoteException) {
            Logger.logError(re)
        }
    }

    /**
     * Returns false for a null service or when the rate prompt replaces the start, and true
     * otherwise, even when startTracking stopped at a prompt. A state matching mask 386 leads to
     * stopTracking.
     */
    fun handleTrackingClick(
        ctx: FragmentActivity,
        service: TrackingBinder?
    ): Boolean {

        if (service == null) return false

        val state = service.state
        if (Flags.hasFlag(state, 386)) {
            stopTracking(ctx, service)
        } else {
            // Example: a non-premium user with 4 stored tracks starts recording; with 5, the rate
            // prompt is shown instead.
            val showRateDlg = !AppHelper.isPremium(ctx.application) &&
                    TrackDatabase.getOrCreate(ctx).countTracks() >= 5

            if (showRateDlg) {
                AppHelper.showRatePromptFive(ctx)
                return false
            } else {
                startTracking(ctx, service)
            }
        }
        return true
    }
    /**
     * Request code 19. The result is startGotoPoint's value, or false for a missing or finishing
     * activity, a pending permission request, disabled GPS or a RemoteException.
     */
    fun startNavigation(
        activity: FragmentActivity?,
        service: TrackingBinder,
        wp: WayPoint
    ): Boolean {

        lastWayPoint = wp

        if (activity == null || activity.isFinishing) {
            return false
        }

        if (!requestFineLocationPermission(activity, 19)) {
            return false
        }

        if (!ensureGpsEnabled(activity)) {
            return false
        }

        return try {
            val location = wp.getLocation()
            service.startGotoPoint(
                location.latitude,
                location.longitude,
                wp.getName(),
                wp.id
            )
        } catch (re: RemoteException) {
            Logger.logError(re)
            false
        }
    }
    /**
     * True only when the state lacks mask 1056; a null service or a binder error also gives false.
     */
    fun isIdleState(service: TrackingBinder?): Boolean {
        service ?: return false
        return try {
            !Flags.hasFlag(service.state, 1056)
        } catch (re: RemoteException) {
            Logger.logError(re)
            false
        }
    }

    /**
     * Same pattern as isIdleState but for mask 528, the mask resumeRecording pairs with stopGoto.
     */
    fun isNotPaused(service: TrackingBinder?): Boolean {
        service ?: return false
        return try {
            !Flags.hasFlag(service.state, 528)
        } catch (re: RemoteException) {
            Logger.logError(re)
            false
        }
    }

    /**
     * Reports through cb rather than a return value, under request code 21. With the mock
     * provider, the permission and GPS checks and the pendingRouteId update are skipped.
     */
    fun startRoute(
        ctx: FragmentActivity,
        service: TrackingBinder,
        skipNavigation: Boolean,
        routeId: Long,
        cb: (StartRouteResult) -> Unit,
    ) {
        if (!isMockGpsProvider(ctx)) {
            pendingRouteId = routeId
            if (!requestFineLocationPermission(ctx, 21)) {
                cb.invoke(StartRouteResult(started = false))
                return
            }

            if (!ensureGpsEnabled(ctx)) {
                cb.invoke(StartRouteResult(started = false))
                return
            }
        }
        // An unknown routeId ends with started = false before any service call.
        val routeInfo: RouteInfo? = RouteDatabase.getOrCreate(ctx).getRoute(routeId)
        if (routeInfo == null) {
            cb.invoke(StartRouteResult(started = false))
            return
        }
        // Example: with skipNavigation false and the resource switch on, a route whose navigable
        // is false still goes through startRouteById below.
        val useNavigation =
            !skipNavigation
                    && ctx.resources.getBoolean(AppResources.navigationOnRouteStart)
                    && routeInfo.navigable
        if (useNavigation) {
            // The route is built on the Default dispatcher and handed to the service back on Main,
            // so cb runs after startRoute has already returned.
            CoroutineScope(Dispatchers.Main).launch {
                val navRoute =
                    withContext(Dispatchers.Default) {
                        NavigableRouteBuilder.build(ctx, routeInfo)
                    }
                try {
                    service.startNavigableRoute(navRoute)
                    cb.invoke(StartRouteResult(started = true, navRoute = navRoute))
                } catch (e: Exception) {
                    Logger.logError(e)
                    cb.invoke(StartRouteResult(started = false))
                }
            }
            return
        }
        // Only this path puts routeId into the result; started is startRouteById's answer.
        try {
            cb.invoke(
                StartRouteResult(
                    started =
                        service.startRouteById(routeId),
                    routeId = routeId,
                ),
            )
        } catch (re: RemoteException) {
            Logger.logError(re)
            cb.invoke(StartRouteResult(started = false))
        }
    }

    /** What [continueRouteTracking] reports: whether the route is followed; the payload is the started route. */
    class ContinueRouteResult(val isSuccess: Boolean, val payload: StartRouteResult)

    /**
     * Follows the stored route [routeId] (the route list's "continue tracking"), with a track recorded along it
     * when [createRecords] is set.
     */
    fun continueRouteTracking(
        ctx: FragmentActivity,
        service: TrackingBinder,
        createRecords: Boolean,
        routeId: Long,
        cb: (ContinueRouteResult) -> Unit,
    ) {
        /**
         * Never skips navigation. Recording starts only once the route reports started, its own
         * result is not checked, and the caller gets the unchanged StartRouteResult as payload.
         */
        startRoute(ctx, service, false, routeId) { result ->
            if (result.started && createRecords) service.startTracking()
            cb(ContinueRouteResult(result.started, result))
        }
    }

    /**
     * The state is read once, so both checks use the value from before stopGoto; a state matching
     * both masks 528 and 1056 triggers both calls.
     */
    fun resumeRecording(service: TrackingBinder?) {
        service ?: return
        try {
            val state = service.state
            if (Flags.hasFlag(state, 528)) {
                service.stopGoto()
            }
            if (Flags.hasFlag(state, 1056)) {
                service.stopRouting()
            }
        } catch (re: RemoteException) {
            Logger.logError(re)
        }
    }

    /**
     * Before Q there is no separate background-location permission, so it counts as granted.
     */
    fun hasBackgroundLocationPermission(ctx: Context): Boolean {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true
        }

        return ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Tests each mask on its own. With no match it returns the no-warning string; otherwise it
     * returns the intro plus one bullet per match. Example: 128 and 512 give the intro, a blank
     * line, the noSynth bullet, a newline and the noWifi bullet, while 512 alone gives the intro,
     * one newline and the noWifi bullet.
     */
    fun buildPermissionWarning(ctx: Context, flags: Int): String {

        val noSynth = 128
        val noWifi = 512
        val ioBug = 1024
        val badSensor = 4096
        val force = 54

        val noSynthOrForce = Flags.hasFlag(flags, noSynth)
        val noWifiError = Flags.hasFlag(flags, noWifi)
        val ioBugError = Flags.hasFlag(flags, ioBug)
        val badSensorInfo = Flags.hasFlag(flags, badSensor)
        val forceError = Flags.hasFlag(flags, force)

        if (!noSynthOrForce && !noWifiError && !ioBugError && !badSensorInfo && !forceError) {
            return ctx.getString(ResourceIds2.warningNone)
        }

        val sb = StringBuilder()

        sb.append(ctx.getString(ResourceIds2.warningIntro))

        if (noSynthOrForce) {
            sb.append("\n\n")
            sb.append("\u2022 ")
            sb.append(ctx.getString(ResourceIds2.warningNoSynth))
        }
        if (noWifiError) {
            sb.append("\n")
            sb.append("\u2022 ")
            sb.append(ctx.getString(ResourceIds2.warningNoWifi))
        }
        if (ioBugError) {
            sb.append("\n")
            sb.append("\u2022 ")
            sb.append(ctx.getString(ExtraStringResources.warningIoBug))
        }
        if (badSensorInfo) {
            sb.append("\n")
            sb.append("\u2022 ")
            sb.append(ctx.getString(StringRes.warningBadSensor))
        }
        if (forceError) {
            sb.append("\n")
            sb.append("\u2022 ")
            sb.append(ctx.getString(ResourceIds2.warningForce))
        }

        return sb.toString()
    }

    /**
     * Launches ShowSavedTrackCoroutine directly as the coroutine block on the main dispatcher; all
     * of the work is done by that block.
     */
    fun saveTrackAsync(
        activity: FragmentActivity,
        trackName: String,
        trackActivity: String,
        trackDesc: String,
        trackId: Long,
    ) {
        CoroutineScope(Dispatchers.Main).launch(
            block = ShowSavedTrackCoroutine(activity, trackName, trackActivity, trackDesc, trackId),
        )
    }
}
