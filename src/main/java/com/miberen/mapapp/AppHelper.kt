package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.db.WayPointRepository
import app.route.GeoPoint
import app.util.AppLog
import app.util.DialogHelper
import app.util.ErrorFormatter
import app.util.FileUtils2
import app.dialogs.ConfirmDialog
import app.location.DefaultLocationSource
import app.location.LocationSource
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

/**
 * Helper functions for directories, dialogs, store URLs and app settings.
 */
object AppHelper {

    /**
     * Whether the debug mode is enabled.
     */
    private var debugMode = false

    /**
     * Set once the premium check succeeded.
     */
    private var premiumUnlocked = false

    /**
     * Set while the cache directory is being cleared.
     */
    private var cacheClearing: Boolean = false

    /**
     * Check if this platform has a GPS capable device.
     */
    fun hasGps(ctx: Context): Boolean {
        // Returns false on devices without a GPS receiver, even when network location is
        // available.
        return ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Whether the debug mode is enabled.
     */
    fun isDebugMode(): Boolean {
        return debugMode
    }

    /**
     * Enable or disable the debug mode.
     */
    fun setDebugMode(b: Boolean) {
        debugMode = b
    }

    /**
     * Get the app version code. If this fails -1 is returned.
     */
    fun getVersionCode(ctx: Context): Int {
        // Callers get -1 when the package lookup fails, so a negative value means the version is
        // unknown.
        return try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.logErrorTagged(e)
            -1
        }

    }

    /**
     * Get the app version name. If it is missing or this fails a fallback string is returned.
     */
    fun getVersionName(ctx: Context): String {
        return try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // The fallback string is used both when versionName is null and when the lookup
            // throws.
            packageInfo.versionName ?: ctx.getString(AppResources2.StringRes.version_name_fallback)
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.logErrorTagged(e)
            ctx.getString(AppResources2.StringRes.version_name_fallback)
        }

    }

    /**
     * Open the map activity to calculate a route between the two points.
     */
    fun startRouteCalc(activity: FragmentActivity, startPoint: GeoPoint, endPoint: GeoPoint) {
        // Both points become AGeoPoint so the extra holds one type, with the start first and the
        // end second.
        val pointArray = arrayOf(AppHelper.toGeoPoint(startPoint), AppHelper.toGeoPoint(endPoint))

        val provider = MapAppSpecificsProvider.get(activity)
        val intent = Intent(activity, provider.getMapActivityClass()).apply {
            action = Intent.ACTION_VIEW
            // With SINGLE_TOP, a map activity already on top gets this intent through onNewIntent
            // instead of being started again.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The receiver reads these extra keys by name, so they must match the map activity's
            // keys.
            putExtra("com.miberen.view.what", "calc_route")
            putExtra("agPoints", arrayListOf(*pointArray))
        }

        activity.startActivity(intent)
    }

    /**
     * Check if a certain package is installed.
     */
    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        return try {
            // A missing package throws NameNotFoundException, so the catch is the usual "not
            // installed" path.
            ctx.packageManager.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Try to open the store app, falling back to opening an URL.
     */
    fun openStore(activity: FragmentActivity) {
        val provider = MapAppSpecificsProvider.get(activity)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, provider.getBaseUri()))
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            // Any failure to open the store URI, such as no app handling it, falls back to the
            // https store link in a browser.
            openUrl(activity, getStoreUrl(activity, true))

        }
    }

    /**
     * An AGeoPoint is returned as the same instance. Other points are wrapped, and only a WayPoint
     * passes on its name as the "name" extra.
     */
    private fun toGeoPoint(gp: GeoPoint) : AGeoPoint {
        return if (gp is AGeoPoint) {
            gp
        } else {
            val tmp = AGeoPoint(gp)
            if (gp is WayPoint) {
                tmp.putExtra("name", gp.getName())
            }
            tmp
        }
    }

    /**
     * Open an URL with a view intent. If this fails, an error dialog is shown.
     */
    fun openUrl(activity: FragmentActivity, urlString: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(urlString)
            activity.startActivity(i)
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            val dlg = ConfirmDialog()
            val args = Bundle()
            args.putString("title", activity.getString(AppResources2.StringRes.error_title))
            args.putString("msg", ErrorFormatter.format(e, activity))
            dlg.arguments = args
            DialogHelper.showDialogSafely(activity, dlg)
        }

    }

    /**
     * Create and return a subfolder of the external files dir.
     */
    private fun ensureExternalDir(ctx: Context, subDirName: String): File {
        // mkdir creates only the last path level and its result is ignored, so the returned
        // directory may not exist.
        val appDataDir = File(ctx.getExternalFilesDir(null), subDirName)
        if (!appDataDir.exists()) {
            appDataDir.mkdir()
        }
        return appDataDir
    }

    /**
     * Checks if the premium features are unlocked. A positive result is remembered.
     */
    fun isPremium(application: Application): Boolean {
        // Only a positive result is cached. A negative one is checked again on each call, so a
        // later unlock is seen.
        if (premiumUnlocked) return true

        val appCtx = application.applicationContext
        val overlay = MapAppSpecificsProvider.get(appCtx).createOverlay(application)
        val tmp = overlay.isUnlocked(appCtx)
        if (tmp) premiumUnlocked = true

        return tmp
    }

    /**
     * Helper method to show a message dialog in "piaps" style.
     *
     * @param activity the Activity
     * @param msg      the message to show
     */
    private fun showPlainPiapDialog(activity: FragmentActivity, msg: String?) {
        val dlg = InfoDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        // With a null message the "msg" key is left out of the arguments entirely.
        msg?.let {
            args.putString("msg", it)
        }
        dlg.arguments = args
        DialogHelper.showDialogSafely(activity, dlg)
    }

    /**
     * Show a plain piap dialog with the message for the limit of 5.
     */
    fun showRatePromptFive(fragAct: FragmentActivity) {
        // The limit is passed as a format argument, so it must match the placeholder in the string
        // resource.
        val msg = fragAct.getString(ResourceIds2.piap_limit_msg_5, 5)
        showPlainPiapDialog(fragAct, msg)
    }

    /**
     * Show a plain piap dialog with the message for the limit of 10.
     */
    fun showRatePromptTen(fragAct: FragmentActivity) {
        val msg = fragAct.getString(ResourceIds2.piap_limit_msg_10, 10)
        showPlainPiapDialog(fragAct, msg)
    }

    /**
     * Show the plain piap dialog without a message.
     */
    fun showPlainPrompt(activity: FragmentActivity) {
        showPlainPiapDialog(activity, null)
    }

    /**
     * Get the subfolder for backups.
     */
    fun getBackupDir(ctx: Context): File {
        return getSubDir(ctx, "backup")
    }

    /**
     * Get a subdirectory in the apps cache root.
     *
     * @param ctx  the Context
     * @param name the directory name
     * @return `File` descriptor
     */
    fun getSubDir(ctx: Context, name: String): File {
        // getBaseCacheDir creates the root first, which the single-level mkdir below depends on.
        val rootDir = getBaseCacheDir(ctx)
        val outDir = File(rootDir, name)
        if (!outDir.exists()) {
            outDir.mkdir()
        }
        return outDir
    }

    /**
     * Get the db `File` for a layer.
     *
     * @param ctx   the Context
     * @param layer The layer to get the db file for.
     */
    fun getLayerDatabaseFile(ctx: Context, layer: TiledMapLayer?): File? {
        // The layer's own database path wins. Otherwise the tile cache file is used, but only once
        // the layer is ready.
        if (layer == null) return null

        val dbPath = layer.database?.path

        if (dbPath != null) return File(dbPath)

        val localName = layer.localCacheName ?: return null

        if (layer.isNotReady) return null

        return getTileCacheFile(ctx, localName)
    }

    /**
     * Get the cache `File` for a "tile cache" map layer.
     *
     * @param ctx       the Context
     * @param localName The map layers local name
     */
    fun getTileCacheFile(ctx: Context, localName: String): File {
        // File drops the trailing slash, giving <base>/tilecache/<localName>. Neither directory is
        // created here.
        val baseFile = File(getBaseCacheDir(ctx), "tilecache/")
        return File(baseFile, localName)
    }

    /**
     * Get the map files directory. If not available it is created.
     */
    fun getMapFilesDir(ctx: Context): File {
        return ensureExternalDir(ctx, "mapfiles")
    }

    /**
     * Get the waypoints subdirectory. If not existing, it gets created too.
     */
    fun getWaypointsDir(ctx: Context): File {
        return getSubDir(ctx, "waypoints")
    }

    /**
     * Get the track subdirectory. If not existing, it gets created too.
     */
    fun getTracksDir(ctx: Context): File {
        return getSubDir(ctx, "tracks")
    }

    /**
     * Get the route subdirectory. If not existing, it gets created too.
     */
    fun getRoutesDir(ctx: Context): File {
        return getSubDir(ctx, "routes")
    }

    /**
     * Get the shapes subdirectory. If not existing, it gets created too.
     */
    fun getShapesDir(ctx: Context): File {
        return getSubDir(ctx, "shapes")
    }

    /**
     * Get the mapsforge map files subdirectory. If not existing, it gets created too.
     */
    fun getMapsforgeDir(ctx: Context): File {
        return getSubDir(ctx, "mapsforge")
    }

    /**
     * Get the tmp dir from the apps cache dir. If not existing it gets created.
     */
    fun getTmpDir(ctx: Context): File {
        val rootDir = getBaseCacheDir(ctx)
        val tmpDir = File(rootDir, "tmp")
        if (!tmpDir.exists()) {
            tmpDir.mkdir()
        }
        return tmpDir
    }

    /**
     * Get the secondary external storage dir. If it does not exists, we return null, of course.
     */
    fun getSecondaryStorageDir(ctx: Context): File? {
        // Index 0 is primary storage and index 1 the first secondary volume. Entries can be null
        // while a volume is unavailable, so this may return null even when size > 1.
        val dirs = ctx.getExternalFilesDirs(null)
        return if (dirs != null && dirs.size > 1) {
            dirs[1]
        } else null

    }

    /**
     * Get the "cache" subfolder of the application cache dir. If not existing it gets created.
     */
    fun getCacheDir2(ctx: Context): File {
        // This uses the internal cache dir, not getBaseCacheDir, so clearCache removes it as well.
        val rootDir = ctx.cacheDir

        val cacheDir = File(rootDir, "cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }

        return cacheDir
    }

    /**
     * Get the root cache dir. If none is stored in the preferences yet, the external files dir
     * (or else the external storage dir) is stored. The directory is created if needed.
     */
    fun getBaseCacheDir(context: Context): File {
        var ctx = context
        if (ctx.applicationContext != null) {
            // The application context keeps the preferences lookup independent of an activity.
            ctx = ctx.applicationContext
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val PREFKEY = "sdcard.cache.root"

        // The root is fixed on the first call and reused afterwards, even if storage availability
        // later changes.
        val tmpPath = prefs.getString(PREFKEY, null)
        val result = if (tmpPath == null) {
            // getExternalFilesDir returns null when external storage is not mounted, and then the
            // public external storage root is used.
            val baseDir = ctx.getExternalFilesDir(null)
                ?: Environment.getExternalStorageDirectory()

            val editor = prefs.edit()
            editor.putString(PREFKEY, baseDir.absolutePath)
            // apply writes asynchronously, but the value is already visible to later reads in this
            // process.
            editor.apply()

            baseDir
        } else {
            File(tmpPath)
        }

        // The stored path may have been deleted since, so it is recreated here, one level only.
        if (!result.exists()) {
            result.mkdir()
        }
        // create the .nomedia file, if it doesn't exist already
        try {
            // .nomedia keeps the media scanner out of the cache tree. A failure is only logged and
            // the directory is still returned.
            val nomediaFile = File(result, ".nomedia")
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile()
            }
        } catch (e: IOException) {
            AppLog.logErrorTagged(e)
        }

        return result
    }

    /**
     * Uses the current MapApps specific location provider, or the default one if there is none.
     */
    fun getLocationProviderInstance(ctx: Context): LocationSource {
        val appCtx = ctx.applicationContext

        val typeId = getLocationProviderTypeId(ctx)
        val appSpec = MapAppSpecificsProvider.get(appCtx)

        val lm = appSpec.lockObject.createLocationSource(appCtx, typeId)
        // A null from the app-specific factory, for example for an unknown type id, falls back to
        // DefaultLocationSource.
        return lm ?: DefaultLocationSource(appCtx)
    }

    /**
     * Get the type id of the currently used `LocationProvider`.
     */
    fun getLocationProviderTypeId(ctx: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
        // The same default is used when the key is missing and when the stored value is null.
        return prefs.getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"
    }

    /**
     * Clear the application cache directory in the background.
     *
     * @param ctx Context
     */
    fun clearCache(ctx: Context) {
        // other instance is working on the cache
        if (cacheClearing) {
            // A call made while clearing is running is dropped, not queued.
            return
        }

        val cacheDir = ctx.cacheDir

        // The scope is created per call and not tied to any lifecycle. cacheDir is read before
        // launch, so ctx is never used on the IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                cacheClearing = true
                FileUtils2.deleteRecursively(cacheDir)
            } catch (e: IOException) {
                AppLog.logErrorTagged(e)
            } finally {
                // The flag is reset in finally, so it clears even when the failure is not an
                // IOException.
                cacheClearing = false
            }
        }
    }

    /**
     * Show the message dialog in "plain" style.
     */
    fun showDefaultMessageDialog(activity: FragmentActivity, noMessageAction: Int) {
        val msg = activity.getString(ResourceIds2.piap_default_msg)
        showMessageDialog(activity, msg, noMessageAction)
    }

    /**
     * Show a message dialog in "plain" style.
     *
     * @param activity        The activity
     * @param message         The message to show.
     * @param noMessageAction The value passed to the dialog as "no".
     */
    private fun showMessageDialog(activity: FragmentActivity, message: String, noMessageAction: Int) {
        val fm = activity.supportFragmentManager
        showMessageDialogInFragment(fm, message, noMessageAction)
    }

    /**
     * Show a message dialog in "plain" style.
     *
     * @param fm              The `FragmentManager`.
     * @param message         The message to show.
     * @param noMessageAction The value passed to the dialog as "no".
     */
    private fun showMessageDialogInFragment(fm: FragmentManager, message: String, noMessageAction: Int) {
        val dlg = InfoDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        args.putInt("no", noMessageAction)
        args.putString("msg", message)
        dlg.arguments = args
        DialogHelper.showDialog(fm, dlg)
    }

    /**
     * Show a dialog to inform the user that he/she needs to grant permissions.
     */
    private fun showPermissionRationale(context: Context, fm: FragmentManager, action: Int) {
        val dlg = ConfirmDialog()
        val args = Bundle()
        args.putString("title", context.getString(ResourceIds2.storage_permission_title))
        // getText keeps any styling of the rationale, which is why it is passed as a CharSequence.
        args.putCharSequence("msg_cs", context.getText(ResourceIds2.storage_permission_rationale))
        args.putBoolean("bt.neg.visible", false)
        // Only the positive button is shown, and the action id lets the dialog's handler continue
        // the original request.
        args.putInt("action", action)
        dlg.arguments = args
        DialogHelper.showDialog(fm, dlg)
    }

    /**
     * Check if the storage permission is granted. If not the usual steps to show a rational
     * and requesting permissions are taken.
     *
     * @param activity             Activity.
     * @param searchIntentActionId The action id to invoke the original call when the user has granted the permission.
     * @return If `true` the access is granted, a permission dialog is shown otherwise.
     */
    fun checkStoragePermission(activity: Activity, fm: FragmentManager, searchIntentActionId: Int): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // The rationale comes first when the user has already denied once. Otherwise the system
        // prompt is requested directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(activity, fm, searchIntentActionId)
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), searchIntentActionId
            )
        }

        // false means the answer arrives later under searchIntentActionId, either from the
        // permission result or from the rationale dialog.
        return false
    }

    /**
     * Rounds the value down to half steps and clamps it between 1 and the passed in max value.
     */
    fun clampToHalf(value: Float, maxValue: Int): Float {
        // Example with max 5: 3.7 -> floor(7.4)=7 -> 3.5; 0.3 -> 0 -> 1.0; 9.0 -> 5.0. If maxValue
        // < 1, maxValue wins.
        val clamped = Math.floor((value * 2).toDouble())
        return Math.min(maxValue.toDouble(), Math.max(1.0, clamped / 2)).toFloat()
    }

    /**
     * Map an epsg code to a CRS prefix.
     *
     * @param epsg The epsg code to map.
     */
    fun crsPrefix(epsg: Int): String? {
        // This must stay in sync with prefixToSrsCode. Codes not listed here map to null.
        return when (epsg) {
            4326 -> "epsg:4326"
            27700 -> "epsg:27700"
            4267 -> "epsg:4267"
            4283 -> "epsg:4283"
            else -> null
        }
    }

    /**
     * Map the crs prefix to a epsg code.
     */
    fun prefixToSrsCode(coordRefPrefsString: String): Int {
        // The match is exact and case-sensitive. Unknown prefixes return -1.
        return when (coordRefPrefsString) {
            "epsg:4326" -> 4326
            "epsg:27700" -> 27700
            "epsg:4267" -> 4267
            "epsg:4283" -> 4283
            else -> -1
        }
    }

    /**
     * Get the store URL. Applicable stores are:
     *
     *  * GOOGLE
     *  * AMAZON
     *  * HUAWEI
     *  * XIAOMI
     *
     * @param useHttpsLink `true` means it should return a https scheme URL where supported.
     * @return a URL to the store as a `String`.
     */
    fun getStoreUrl(ctx: Context, useHttpsLink: Boolean = false): String {
        val sb = StringBuilder()
        // The link follows the build flavor, not the store the app was actually installed from.
        val storeFlavor = BuildFlavor.getProvider()

        when (storeFlavor) {

            StoreFlavor.GOOGLE -> {
                // Non-https schemes open the store app directly. https links work in a browser,
                // which is why openStore's fallback asks for them.
                if (useHttpsLink) {
                    sb.append("https://play.google.com/store/apps/details?id=")
                } else {
                    sb.append("market://details?id=")
                }
                sb.append(ctx.applicationContext.packageName)
            }

            StoreFlavor.AMAZON -> {
                sb.append("https://www.amazon.com/gp/mas/dl/android?p=")
                sb.append(ctx.applicationContext.packageName)
            }

            StoreFlavor.HUAWEI -> {
                if (useHttpsLink) {
                    sb.append("https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID")
                } else {
                    sb.append("appmarket://details?id=")
                    sb.append(ctx.applicationContext.packageName)
                }
            }

            StoreFlavor.XIAOMI -> {
                sb.append("market://details?id=com.example.sovietmaps.free.mi")
                sb.append(ctx.applicationContext.packageName)
            }
        }

        return sb.toString()
    }

    fun checkUpdate(activity: FragmentActivity) {
        val provider = MapAppSpecificsProvider.get(activity)

        val app = activity.application
        // Nothing happens when the overlay does not implement DataFileAction.
        val backup: DataFileAction? = provider.createOverlay(app) as? DataFileAction
        backup?.exportToUri(activity, provider.getBaseUri())
    }

    /**
     * Get the map padding. With a search padding on non-tablet layouts, the small padding is
     * used when the map view is too narrow beside the search view.
     */
    fun getMapPadding(ctx: Context, mapView: TiledMapView, searchPadding: Boolean): Float {
        val resources = ctx.resources
        val defaultPadding = resources.getDimension(R.dimen.map_view_default_padding)

        // Tablet layouts, or calls without search padding, always get the default padding.
        if (!searchPadding || resources.getBoolean(AppResources2.BoolRes.using_tablet_layout)) {
            return defaultPadding
        }

        val minimumMapOffset = resources.getDimension(R.dimen.min_tap_offset)
        // Example: width 1080, search view 600, offset 100 gives 480 > 300, so the default padding
        // is used. Before layout the width is 0, so the small padding results.
        val distInMeter = (mapView as View).width - resources.getDimension(R.dimen.search_view_default_width)
        val stdDiff = distInMeter > minimumMapOffset * 3

        return resources.getDimension(if (stdDiff) R.dimen.map_view_default_padding else R.dimen.map_view_small_padding)
    }

    fun promptRatingIfEligible(fragmentActivity: FragmentActivity): Boolean {
        // Premium users are never prompted.
        if (isPremium(fragmentActivity.application))
            return false

        val waypointCount = WayPointRepository.getOrCreate(fragmentActivity.applicationContext).countWayPoints()

        // The threshold of 10 must match isEligibleForRating. Only the ten-limit prompt is shown
        // here.
        if (waypointCount >= 10) {
            showRatePromptTen(fragmentActivity)
            return true
        }

        return false
    }

    fun isEligibleForRating(activity: Activity): Boolean {
        if (isPremium(activity.application))
            return false

        val waypointCount = WayPointRepository.getOrCreate(activity).countWayPoints()

        return waypointCount >= 10
    }

    fun getWaypointsFromIntent(intent: Intent): ArrayList<WayPoint>? {
        // null means the extra is absent, which callers can tell apart from an empty list.
        if (!intent.hasExtra("wps")) return null

        return intent.getParcelableArrayListExtra("wps")
    }

    /**
     * Converts the `SearchResult` to a [WayPoint]. In case the result type is `1`,
     * the corresponding [WayPoint] is acquired from the internal database.
     *
     * @param ctx Context,will only be called for getting the db instance.
     * @param sh The `SearchResult` to convert.
     * @return a `WayPoint`.
     */
    fun toWayPoint(ctx: Context, sh: SearchResult?): WayPoint? {
        if (sh == null) return null
        // if the type is 1, load the waypoint directly from the database
        if (sh.getType() == 1) {
            val wpRepo = WayPointRepository.getOrCreate(ctx)
            return wpRepo.getWayPoint(sh.getId())
        }

        // The current time is used as the timestamp.
        val wp = WayPoint(sh.getName(), sh.getLatitude(), sh.getLongitude(), System.currentTimeMillis(), 12)
        val desc = sh.getDescription()
        // A blank or null description falls back to the summary.
        wp.setDescription(if (desc != null && !desc.isBlank()) sh.getDescription() else sh.getSummary())

        return wp
    }
}
