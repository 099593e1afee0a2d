/*
 * Exercises three map screen features: naming a waypoint from a reverse geocoding answer, opening
 * the route details sheet by tapping the drawn navigation line, and the photo grid. Tests point
 * the app at the geocoder or route mediator stub through the mapapp.geocoder.base and
 * mapapp.routing.base system properties. @After stops the flow and both stubs and clears those
 * properties, so no later test reads a stopped stub's address. Results are read from the bottom
 * sheet fragment, the repositories and the texts on screen.
 */
package com.miberen.mapapp

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import androidx.fragment.app.DialogFragment
import app.bottomsheet.GeoPointInfoFragment
import app.bottomsheet.RouteDetailsFragment
import app.db.RouteDatabase
import app.db.WayPointRepository
import app.route.FloatPoint
import app.util.PhotoHelper
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.stubs.GeocoderServerStub
import com.miberen.mapapp.stubs.RouteMediatorStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The waypoint address lookup of a long-pressed point, the route POI sheet from a tap on the navigation line, and the
 * photo grid from the map screen's menu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WpMiscTest {

    private val flow = StartFlow()
    /**
     * Both stubs start with every test instance, but only tests that set the properties send
     * requests to them.
     */
    private val geocoder = GeocoderServerStub.start(0)
    private val mediator = RouteMediatorStub.start(0)
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        flow.stop(); geocoder.stop(); mediator.stop()
        System.clearProperty("mapapp.geocoder.base"); System.clearProperty("mapapp.routing.base")
    }

    /**
     * Down and up built with the same downTime form one gesture. Each event is recycled after
     * dispatch.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    /**
     * The bottom sheet currently shown, found by tag. Its class tells which sheet it is.
     */
    private fun sheet(map: TileMapActivity) = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    private fun pressPointAndSave(map: TileMapActivity, lat: Double, lon: Double): AddWaypointFromMapActivity {
        // Centring on the point puts it under the middle of the view, where the long press lands.
        map.getMapView().setZoomLevel(14)
        map.getMapView().setMapCenter(AGeoPoint(lat, lon))
        // A frame lays out the map so its width and height are known before the press.
        flow.frame(map)
        val mv = map.getMapView()
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { sheet(map) is GeoPointInfoFragment })
        map.findViewById<View>(R.id.bt_save).performClick()
        return flow.follow(map, AddWaypointFromMapActivity::class.java)
    }

    private fun pressOk(a: AddWaypointFromMapActivity) {
        // The add_wp dialog is shown asynchronously, so it is awaited before its button is
        // pressed.
        assertTrue(flow.waitFor { (a.supportFragmentManager.findFragmentByTag("add_wp") as DialogFragment?)?.dialog != null })
        val dlg = (a.supportFragmentManager.findFragmentByTag("add_wp") as DialogFragment).dialog as android.app.AlertDialog
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
    }

    @Test
    fun aPressedPointSavedAsWaypointIsNamedByTheAddressLookup() {
        System.setProperty("mapapp.geocoder.base", geocoder.baseUrl())
        val store = WayPointRepository.getOrCreate(app)
        val map = flow.openMap()
        val add = pressPointAndSave(map, 19.4353, -99.1413)
        // The reverse lookup has been requested by the time the add screen is open.
        assertTrue(geocoder.requests().contains("/reverse"))
        pressOk(add)
        // Waypoints within 0.001° of the pressed latitude, about 110 m.
        fun saved() = store.queryWayPoints("1=1", arrayOf()).filter { Math.abs(it.getLatitude() - 19.4353) < 0.001 }
        assertTrue(flow.waitFor { saved().isNotEmpty() })
        val wp = saved().single()
        // The stub's place name becomes the waypoint name, and its full address becomes the
        // description.
        assertEquals("Palacio de Bellas Artes", wp.getName())
        assertEquals("Palacio de Bellas Artes, Ciudad de México, México", wp.getDescription())
        assertEquals(19.4353, wp.getLatitude(), 1e-3)
    }

    @Test
    fun aGeocoderThatFailsLeavesTheNextFreeName() {
        System.setProperty("mapapp.geocoder.base", geocoder.baseUrl())
        // With the stub failing, the waypoint keeps the name the app proposed itself.
        geocoder.setFailing(true)
        val store = WayPointRepository.getOrCreate(app)
        val map = flow.openMap()
        pressOk(pressPointAndSave(map, 19.30, -99.60))
        // A wider window of 0.01°, about 1.1 km.
        fun saved() = store.queryWayPoints("1=1", arrayOf()).filter { Math.abs(it.getLatitude() - 19.30) < 0.01 }
        assertTrue(flow.waitFor { saved().isNotEmpty() })
        val name = saved().single().getName()
        assertTrue(name, name.isNotBlank() && !name.contains("Palacio"))
    }

    @Test
    fun aTapOnTheNavigationLineOpensTheRoutePoiSheet() {
        System.setProperty("mapapp.routing.base", mediator.baseUrl())
        // Address lookups also go to the route mediator stub in this test.
        System.setProperty("mapapp.geocoder.base", mediator.baseUrl())
        // routing is a pro feature (as RoutePlanTest); the device stands in Mexico City
        StartFlow.buyPro()
        StartFlow.deviceAt(19.4326, -99.1332)
        // waitForService waits for the tracking service, which is where the navigable route is
        // read from.
        val map = flow.openMap(waitForService = true)
        val mv = map.getMapView()
        mv.setZoomLevel(12); mv.setMapCenter(AGeoPoint(19.45, -99.10)); flow.frame(map)
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { sheet(map) is GeoPointInfoFragment })
        map.findViewById<View>(R.id.bt_route).performClick()
        // Start is enabled once a route has been computed against the stub.
        assertTrue(flow.waitFor { map.findViewById<View>(R.id.btStart)?.isEnabled == true })
        map.findViewById<View>(R.id.btStart).performClick()
        assertTrue(flow.waitFor { map.getTrackingService()?.getNavigableRoute() != null })
        // Sorting by _id descending with limit "1" gives the route just saved, whose name the
        // sheet must show.
        val name = RouteDatabase.getOrCreate(app).queryRoutes(null, null, "_id DESC", "1").first().getName()
        // the line drawn: tap halfway between the device and the pressed point
        assertTrue(flow.waitFor { map.orCreateMapoverlayManager.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.ROUTE_NAV) })
        // Centring between the two ends keeps both on screen before they are projected.
        mv.setMapCenter(AGeoPoint(19.44, -99.115)); flow.frame(map)
        val a = FloatPoint(); val b = FloatPoint()
        // a receives the device's screen position and b the pressed point's, and the tap goes to
        // their midpoint.
        mv.projectPoint(AGeoPoint(19.4326, -99.1332), a)
        mv.projectPoint(AGeoPoint(19.45, -99.10), b)
        val down = SystemClock.uptimeMillis()
        // Down and up at one spot with one downTime make a tap, not a drag.
        touch(mv, MotionEvent.ACTION_DOWN, (a.x + b.x) / 2, (a.y + b.y) / 2, down)
        touch(mv, MotionEvent.ACTION_UP, (a.x + b.x) / 2, (a.y + b.y) / 2, down)
        assertTrue(flow.waitFor { sheet(map) is RouteDetailsFragment })
        assertTrue(flow.waitFor { name in flow.textsOnScreen(map) })
        flow.screenshot(map, File("target/route-poi-sheet.png"))
    }

    @Test
    fun photosMenuShowsTheWaypointPhotos() {
        val map = flow.openMap()
        // A single JPEG in the photos folder is all the grid should list.
        val dir = PhotoHelper.getPhotosDir(map)!!.apply { mkdirs() }
        val bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
        File(dir, "wp_photo.jpg").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(map).clickMenuItem(R.string.menu_photos)
        flow.idle()
        val grid = map.findViewById<GridView>(android.R.id.list)
        assertTrue(flow.waitFor { grid.adapter?.count == 1 })
        // The grid adapter's items are the photo files themselves.
        assertEquals(File(dir, "wp_photo.jpg"), grid.adapter.getItem(0))
        // back closes it
        map.onBackPressedDispatcher.onBackPressed()
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("photos") == null })
    }
}
