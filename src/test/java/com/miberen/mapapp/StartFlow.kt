package com.miberen.mapapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.miberen.mapapp.stubs.TileServerStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app the way a user does: the launcher activity, the licence, the cache root, then the intents it
 * fires up to the map screen. Tiles and the layers' web API queries go to a [TileServerStub] on this machine
 * (system properties "mapapp.tiles.base", "mapapp.webapi.base"), and the Play Store's billing service is present (billing itself answers "not purchased").
 */
class StartFlow {

    val tiles: TileServerStub = TileServerStub.start(0)

    init {
        // Set before any activity starts, so the very first tile and web API requests already go
        // to the local server.
        System.setProperty("mapapp.tiles.base", tiles.baseUrl())
        System.setProperty("mapapp.webapi.base", tiles.baseUrl())
        // the device is online (Robolectric's default network has no internet capability)
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Replaces the capabilities of the currently active network, so checks against
        // cm.activeNetwork report internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A service that resolves this bind intent makes the Play Store's billing service look
        // installed.
        val billing = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val info = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "InAppBillingService" }
        }
        shadowOf(app.packageManager)
            .addResolveInfoForIntent(billing, info)
        // Registered for every flow, so a bind to TrackingService from any screen gets a live
        // binder.
        serveTrackingService()
    }

    fun launch(): ActivityController<MapAppStartActivity2> =
        Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().also { idle() }

    /** Press a button of the licence dialog shown by the launcher. */
    fun pressLicenseButton(start: FragmentActivity, buttonId: Int) {
        val licence = start.supportFragmentManager.findFragmentByTag("lic")!!
        licence.requireView().findViewById<View>(buttonId).performClick()
        idle()
    }

    /** Runs the main looper (and lets background work finish) until [done] or the time is up. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        // Real time, with sleeps between checks, so work on threads outside the main looper gets
        // to finish; 20 s gives 20 000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(50)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    /** The controller of the activity [follow] reached. */
    var reached: ActivityController<out Activity>? = null

    /** The controller of the map screen [openMap] reached (to pause and resume it). */
    lateinit var mapScreen: ActivityController<out Activity>

    /** Starts the app, accepts the licence and returns the map screen; waits for its tracking service if asked. */
    fun openMap(waitForService: Boolean = false): TileMapActivity {
        val start = launch().get()
        pressLicenseButton(start, R.id.bt_accept)
        val map = follow(start, TileMapActivity::class.java)
        // Kept apart from reached, which every later follow() call overwrites.
        mapScreen = reached!!
        if (waitForService) check(waitFor { map.getTrackingService() != null }) { "no tracking service" }
        return map
    }

    /** Map menu "Map layers" (adding layers is a pro feature: the test's own purchase first): the map and the manager. */
    fun openLayerManager(): Pair<TileMapActivity, ManageLayersListFragmentActivity> {
        // Bought before the map opens, so the screens built afterwards see the pro state.
        buyPro()
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.menu_map_layers)
        return map to follow(map, ManageLayersListFragmentActivity::class.java)
    }

    /** Follows the activities the given one starts until one of the given class shows. */
    fun <T : Activity> follow(from: Activity, target: Class<T>): T {
        var current = from
        while (true) {
            var next: Intent? = null
            // The result is ignored: a screen that starts nothing within 20 s fails on the next
            // line with its name.
            waitFor { next = shadowOf(current).nextStartedActivity; next != null }
            val intent = next ?: error("${current.javaClass.simpleName} started nothing")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // Built from the intent itself, so its action and extras reach the new activity as in
            // a real start.
            reached = Robolectric.buildActivity(cls, intent).setup()
            current = reached!!.get()
            idle()
            // Screens that are not the target are passed through and followed further; the loop
            // ends only on a match or an error.
            if (target.isInstance(current)) return target.cast(current)!!
        }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws the activity's screen once, then [view]'s top must stand at or below the action bar's bottom, not under it. */
    fun assertBelowActionBar(activity: Activity, view: View) {
        frame(activity)
        // Element 1 of getLocationInWindow is the y coordinate within the window.
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        val bar = activity.window.decorView.findViewById<View>(androidx.appcompat.R.id.action_bar)
        // For example, a bar at top 24 with height 56 needs the view's top to be at least 80.
        org.junit.Assert.assertTrue("${top(view)} < ${top(bar) + bar.height}", top(view) >= top(bar) + bar.height)
    }

    /** Draws the activity's screen once, as the display does for each frame (Robolectric draws nothing itself). */
    fun frame(activity: Activity) {
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the activity must already be laid out,
        // which setup() does. The bitmap is thrown away: only the draw pass matters.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        idle()
    }

    /** Shows frames until the map's tiles are loaded (the tile server served some, none is pending). */
    fun showTiles(map: TileMapActivity, served: Int = 1): Boolean = waitFor {
        frame(map)
        // Counting requests alone would pass while tiles are still loading, so the map must also
        // have none pending.
        tiles.requestCount() >= served && map.getMapView().getPendingRequestsCount() == 0
    }

    /**
     * Map menu "Cache map area": the box selection shows (drawn once); returns its area, then presses the box's
     * "Cache map" (the zoom screen follows).
     */
    fun cacheMapBox(map: TileMapActivity): com.miberen.mapapp.model.BBox84 {
        org.robolectric.Shadows.shadowOf(map).clickMenuItem(R.string.menu_cache_map)
        // The box's bounding box is read only after one draw.
        frame(map)
        val box = map.getOverlayManager().getBboxOverlay()!!.getBoundingBox()!!
        val label = map.getString(R.string.cache_map)
        // Exact text and isShown, so a hidden view with the same label is skipped; the first match
        // in depth-first order wins.
        fun find(v: View): View? = if (v is TextView && v.text == label && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(map.window.decorView)!!.performClick()
        idle()
        return box
    }

    fun textsOnScreen(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // An invisible or gone view drops its whole subtree, and blank texts are skipped.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates target/ on the first run; a failure shows up when the stream opens.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /** The test's own pro purchase, reported as the billing stand-in would report one (the app never makes one). */
        fun buyPro() {
            val sku = KeyDecoder.xorDecrypt("AxAUMRRdFw==", "null")
            // The signature is empty, and the purchase goes straight to onPurchasesUpdated without
            // a billing round trip.
            DefaultTileSource.getOrCreate(RuntimeEnvironment.getApplication())
                .onPurchasesUpdated(setOf(com.android.billingclient.api.Purchase("{\"productId\":\"$sku\",\"purchaseState\":0}", "")))
        }

        /** The purchase outlives a test in its JVM: take it back, so the next test starts as the free version. */
        fun undoPro() {
            // Reflection is used because the fields are private; they are set back to the values
            // of the free version.
            fun reset(owner: Any, cls: Class<*>, field: String, value: Any) =
                cls.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
            // purchasedFlags is declared on AbstractBillingManager, so it is looked up there, not
            // on the runtime class.
            reset(DefaultTileSource.getOrCreate(RuntimeEnvironment.getApplication()), AbstractBillingManager::class.java, "purchasedFlags", 0)
            // AppHelper is a Kotlin object, so the instance itself owns the field.
            reset(AppHelper, AppHelper::class.java, "premiumUnlocked", false)
        }

        /** The device knows where it is: the location permission, the GPS on, and its last fix at [lat]/[lon]. */
        fun deviceAt(lat: Double, lon: Double) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = app.getSystemService(android.location.LocationManager::class.java)
            shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
                android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
        }

        /** Binding the tracking service hands over the service's own binder, as the system does. */
        fun serveTrackingService() {
            val app = RuntimeEnvironment.getApplication()
            // setupService runs onCreate, and this one instance answers every bind.
            val tracking = Robolectric.setupService(TrackingService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, TrackingService::class.java), tracking.onBind(Intent(app, TrackingService::class.java))
            )
        }

        /** Binding the long-running task service (map caching) hands over its own binder, as the system does. */
        fun serveTaskService() {
            val app = RuntimeEnvironment.getApplication()
            val svc = Robolectric.setupService(com.miberen.mapapp.lrt.LongRunningTaskService::class.java)
            val bind = Intent(app, com.miberen.mapapp.lrt.LongRunningTaskService::class.java)
            // This is keyed to this exact intent, while serveTrackingService matches any bind to
            // the component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, ComponentName(app, com.miberen.mapapp.lrt.LongRunningTaskService::class.java), svc.onBind(bind)
            )
        }
    }

    /** A tap on the map view at [lat]/[lon], then the time the map needs to tell it from a double tap. */
    fun tapAt(map: TileMapActivity, lat: Double, lon: Double) {
        frame(map)
        val p = app.route.FloatPoint()
        // projectPoint writes view pixels into p, and the frame before gives the view its size.
        map.getMapView().projectPoint(com.miberen.mapapp.model.AGeoPoint(lat, lon), p)
        val down = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            // DOWN and UP share one down time and follow at once, so the pair reads as a tap.
            val e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, p.x, p.y, 0)
            map.getMapView().dispatchTouchEvent(e)
            e.recycle()
        }
        // 400 ms of looper time passes the system's 300 ms double-tap timeout, so the single tap
        // is handled.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
    }

    /** The layer manager's Actions (menu item 2300), then the action labelled [label] in its list. */
    fun pickLayerAction(manager: FragmentActivity, label: Int) {
        shadowOf(manager).clickMenuItem(2300)
        idle()
        val dlg = (manager.supportFragmentManager.findFragmentByTag("dialog") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        val labels = (0 until dlg.listView.adapter.count).map { dlg.listView.adapter.getItem(it).toString() }
        // The row is found by its shown label, not its position.
        shadowOf(dlg.listView).performItemClick(labels.indexOf(manager.getString(label)))
    }

    /** A long press on [v] at [x]/[y]: down, the time a long press takes, up. */
    fun longPress(v: View, x: Float, y: Float) {
        val down = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int) = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0)
            .also { v.dispatchTouchEvent(it) }.recycle()
        touch(android.view.MotionEvent.ACTION_DOWN)
        // 800 ms of looper time is past the system's long-press timeout, so the long press fires
        // before the up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
        touch(android.view.MotionEvent.ACTION_UP)
        idle()
    }

    fun stop() {
        tiles.stop()
        // Cleared so a later flow cannot reach a stopped server.
        System.clearProperty("mapapp.tiles.base")
        System.clearProperty("mapapp.webapi.base")
    }
}
