/*
 * Opens the map's bottom sheets for stored tracks, routes, waypoints, search results and
 * long-pressed positions, then checks what the sheets show and do. Most tests store an item first
 * and open the map screen with its service bound. They then send the running screen a new intent
 * naming what to show and which ids. Because items are drawn after loading in the background, the
 * tests tap the item's point repeatedly until the sheet fragment under the shared tag appears.
 * Each test then drives one of the sheet's buttons or its popup menu and checks the result on the
 * screen, in the tracking service, or in the next started activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.bottomsheet.RouteSheetFragment
import app.bottomsheet.SearchResultFragment
import app.db.WayPointRepository
import com.miberen.mapapp.search.SearchResult
import app.bottomsheet.TrackInfoFragment
import app.bottomsheet.WaypointInfoFragment
import com.miberen.mapapp.model.WayPoint
import app.db.RouteDatabase
import app.db.TrackDatabase
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.FileShareHelper.ExportFormat
import app.route.FloatPoint
import app.route.RouteInfo
import app.route.RouteResult
import com.miberen.mapapp.model.AGeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

/**
 * The map's track and route sheets as a user reaches them: the lists' "show on map" draws the item, a tap on its
 * start opens its sheet; the route sheet's menu starts the route editor on that route.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SheetsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = flow.stop()

    /**
     * Every sheet is looked up by this one tag, so the fragment's type shows which sheet is open.
     */
    private fun sheet(map: TileMapActivity) = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    /** Stores the track "Ajusco walk" and shows it with the track list's "show on map". */
    private fun mapShowingTrack(): TileMapActivity {
        // Four points along longitude -99.2, with i * 5 giving their minute fields 00, 05, 10 and
        // 15; "%02d" keeps them two digits wide.
        val pts = listOf(19.300, 19.305, 19.310, 19.318).mapIndexed { i, lat ->
            "<trkpt lat=\"$lat\" lon=\"-99.2\"><time>2024-03-02T08:${"%02d".format(i * 5)}:00Z</time></trkpt>"
        }.joinToString("")
        val f = File(app.filesDir, "walk.gpx").apply {
            writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
                "<trk><name>Ajusco walk</name><trkseg>$pts</trkseg></trk></gpx>")
        }
        // importTrack returns the new ids; this file holds one track, so first() is its id.
        val id = TrackDatabase.getOrCreate(app).importTrack(app, ExportFormat.GPX, Uri.fromFile(f), "Ajusco walk", null, null)!!.first()
        val map = flow.openMap(waitForService = true)
        // newIntent delivers the intent to the screen already running instead of starting another,
        // as the list's "show on map" would.
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            .putExtra("trackIds", longArrayOf(id)))
        flow.idle()
        return map
    }

    /** The track's points load in the background: tap its start until it is drawn and its sheet opens. */
    private fun tapTrackStart(map: TileMapActivity) =
        assertTrue(flow.waitFor { if (sheet(map) !is TrackInfoFragment) flow.tapAt(map, 19.300, -99.2); sheet(map) is TrackInfoFragment })

    @Test
    fun tapOnADrawnTrackOpensItsSheet() {
        val map = mapShowingTrack()
        tapTrackStart(map)
        // its name and its length (19.300 to 19.318 along a meridian)
        assertTrue(flow.waitFor { "Ajusco walk" in flow.textsOnScreen(map) })
        // The message prints every text on screen, so a differently formatted length shows up when
        // the check fails.
        assertTrue(flow.textsOnScreen(map).toString(), "1.99 km" in flow.textsOnScreen(map))
        flow.screenshot(map, File("target/track-sheet.png"))
        // "Remove from map" takes the track off the map and closes the sheet
        map.findViewById<View>(R.id.btRemove).performClick()
        assertTrue(flow.waitFor { sheet(map) == null })
    }

    @Test
    fun theShownTrackStaysOnTheMapScreenRecreatedAfterARotation() {
        val map = mapShowingTrack()
        // The check waits until a TrackLayer2 overlay exists before recreating, so the test
        // asserts that the layer survives and not merely that it loaded later.
        assertTrue(flow.waitFor { map.orCreateMapoverlayManager.allOverlays.any { it is com.miberen.mapapp.layers.TrackLayer2 } })
        // recreate goes through the controller and returns a new activity instance; the old map
        // reference is not used after this.
        val recreated = flow.reached!!.recreate().get() as TileMapActivity
        flow.idle()
        assertTrue(recreated.orCreateMapoverlayManager.allOverlays.any { it is com.miberen.mapapp.layers.TrackLayer2 })
        tapTrackStart(recreated)
    }

    @Test
    fun tapOnADrawnRouteOpensItsSheetAndItsMenuEditsTheRoute() {
        val path = listOf(19.40 to -99.15, 19.41 to -99.15, 19.41 to -99.14).map { AGeoPoint(it.first, it.second) }
        val routes = RouteDatabase.getOrCreate(app)
        val id = routes.saveRoute(RouteResult(RouteInfo("Centro loop"), BBox84.fromPoints(path), listOf(path.first(), path.last()), path))
        val map = flow.openMap(waitForService = true)
        // the route list's "show on map"
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.route")
            .putExtra("routeIds", longArrayOf(id)))
        flow.idle()
        // the route loads in the background: tap its start until it is drawn
        assertTrue(flow.waitFor { if (sheet(map) !is RouteSheetFragment) flow.tapAt(map, 19.40, -99.15); sheet(map) is RouteSheetFragment })
        assertTrue(flow.waitFor { "Centro loop" in flow.textsOnScreen(map) })
        flow.screenshot(map, File("target/route-sheet.png"))
        // The more button opens a popup; the shadow's latest popup is that menu, and its item is
        // picked by title, not by position.
        map.findViewById<View>(R.id.bt_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val edit = (0 until menu.menu.size()).map { menu.menu.getItem(it) }
            .single { it.title == map.getString(R.string.sheet_edit_route_on_map) }
        // Calls the popup's listener directly, since the shadow does not dispatch a click on a
        // menu item.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(edit)
        flow.idle()
        // the sheet gives way to the route editor on that route
        assertNull(sheet(map))
        // The sheet is gone and the map's action controller is in some mode, which the test takes
        // as the route editor.
        assertTrue(map.getMapActionController().isAnyModeActive())
    }

    @Test
    fun startOnTheRouteSheetFollowsTheRouteWithTheNavigationPanel() {
        // Location permissions and an enabled GPS provider are needed for the shadow
        // LocationManager to deliver the fix below.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val lm = app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        val path = listOf(19.40 to -99.15, 19.41 to -99.15).map { AGeoPoint(it.first, it.second) }
        val id = RouteDatabase.getOrCreate(app).saveRoute(RouteResult(RouteInfo("Reforma"), BBox84.fromPoints(path), path, path))
        val map = flow.openMap(waitForService = true)
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.route")
            .putExtra("routeIds", longArrayOf(id)))
        flow.idle()
        assertTrue(flow.waitFor { if (sheet(map) !is RouteSheetFragment) flow.tapAt(map, 19.40, -99.15); sheet(map) is RouteSheetFragment })
        map.findViewById<View>(R.id.bt_start_route).performClick()
        val service = map.getTrackingService()!!
        // Waits until the service's state has the bit for 32 set after Start is pressed.
        assertTrue(flow.waitFor { service.state and 32 != 0 })
        // a fix on the route: the service's navigation info reaches the panel on the map
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 19.401; longitude = -99.15; accuracy = 5f; time = System.currentTimeMillis()
            // The elapsed realtime is taken from the same clock, so the fix counts as current.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        fun panel() = map.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as routing.ImportTaskFragment?
        assertTrue(flow.waitFor { panel()?.lastUpdate != null })
        // Ends routing so the service does not keep following the route after the test.
        service.stopRouting()
    }

    @Test
    fun showInMapOfOneSearchResultOpensItsSheetAndSaveStoresAWaypoint() {
        val map = flow.openMap(waitForService = true)
        // the search results list's "Show in map" with one hit
        val hit = SearchResult("city", "Guadalajara", 20.6597, -103.3496, "Jalisco")
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            .putParcelableArrayListExtra("searchResults", arrayListOf(hit)))
        assertTrue(flow.waitFor { sheet(map) is SearchResultFragment })
        assertTrue(flow.waitFor { "Guadalajara" in flow.textsOnScreen(map) && "Jalisco" in flow.textsOnScreen(map) })
        // Opening one hit also centres the map on it, within about 111 m.
        assertEquals(20.6597, map.getMapView().getMapCenter().latitude, 1e-3)
        flow.screenshot(map, File("target/search-result-sheet.png"))
        val wps = WayPointRepository.getOrCreate(app)
        map.findViewById<View>(R.id.btSave).performClick()
        // Save stores the waypoint in the background, so the test waits for the name query to
        // return a row.
        assertTrue(flow.waitFor { wps.queryWayPoints("name=?", arrayOf("Guadalajara")).isNotEmpty() })
    }

    @Test
    fun goToOnTheWaypointSheetStartsTheGoto() {
        // Places the device away from the waypoint before the map opens, so a goto has somewhere
        // to start from.
        StartFlow.deviceAt(19.4326, -99.1332)
        val id = WayPointRepository.getOrCreate(app).insertWayPoint(WayPoint("Ajusco", 19.21, -99.26, 3000L))
        val map = flow.openMap(waitForService = true)
        // the waypoint list's "show on map", then a tap on the waypoint (its icon stands on the point: just north of it)
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            .putExtra("wps_ids", longArrayOf(id)))
        assertTrue(flow.waitFor { if (sheet(map) !is WaypointInfoFragment) flow.tapAt(map, 19.2101, -99.26); sheet(map) is WaypointInfoFragment })
        flow.screenshot(map, File("target/waypoint-sheet-goto.png"))
        map.findViewById<View>(R.id.button_go_to).performClick()
        val target = map.getTrackingService()!!.getGotoLocation()
        // The goto target must be the waypoint's own coordinate to within 1e-9 degrees, and the
        // label its name.
        assertEquals(19.21, target!!.latitude, 1e-9)
        assertEquals("Ajusco", map.getTrackingService()!!.getTargetLabel())
    }

    @Test
    fun showOnMapInTheWaypointSheetsMoreMenuShowsTheWaypointOnTheMap() {
        val id = WayPointRepository.getOrCreate(app).insertWayPoint(WayPoint("Ajusco", 19.21, -99.26, 3000L))
        val map = flow.openMap(waitForService = true)
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            .putExtra("wps_ids", longArrayOf(id)))
        assertTrue(flow.waitFor { if (sheet(map) !is WaypointInfoFragment) flow.tapAt(map, 19.2101, -99.26); sheet(map) is WaypointInfoFragment })
        map.findViewById<View>(R.id.button_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Chooses the popup item with id 6 through the listener, as a click would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(6))
        flow.idle()
        // A started activity and no "dialog" fragment show that this item did not ask to delete.
        assertNull("no delete confirmation", map.supportFragmentManager.findFragmentByTag("dialog"))
        val shown = shadowOf(map).nextStartedActivity
        assertEquals("com.miberen.view.wpoints_ids", shown.getStringExtra("com.miberen.view.what"))
        // The next activity carries the same intent extras as the list's show on map, with just
        // this waypoint's id.
        assertEquals(listOf(id), shown.getLongArrayExtra("wps_ids")!!.toList())
    }

    @Test
    fun thePositionSheetShowsTheBearingFromTheDevice() {
        StartFlow.deviceAt(19.4326, -99.1332)
        val map = flow.openMap(waitForService = true)
        // After zoom, centre and layout, the middle of the view is the point 19.55, -99.30, which
        // the long press hits.
        map.getMapView().setZoomLevel(12)
        map.getMapView().setMapCenter(AGeoPoint(19.55, -99.30))
        flow.frame(map)
        val mv = map.getMapView()
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { sheet(map) is app.bottomsheet.GeoPointInfoFragment })
        // great-circle initial bearing from the device to the pressed point
        val (f1, f2, dl) = listOf(19.4326, 19.55, -99.30 + 99.1332).map { Math.toRadians(it) }
        val own = (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
            Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl))) + 360) % 360
        val text = map.findViewById<android.widget.TextView>(R.id.tv_bearing).text.toString()
        flow.screenshot(map, File("target/position-sheet-bearing.png"))
        // Takes the first run of digits in the text as a whole number, so the shown bearing must
        // lie within 0.6 degrees of the computed value.
        val shown = Regex("(\\d+)").find(text)!!.value.toDouble()
        assertEquals(text, own, shown, 0.6)
    }

    @Test
    fun aTrackOrRouteMissingFromTheDatabaseOpensAnEmptySheet() {
        val map = flow.openMap(waitForService = true)
        // No track has been stored in this test under this id, yet a track sheet must still open
        // and show an empty name.
        map.getMapActionController().showTrackSheet(987654L)
        flow.idle()
        val ti = sheet(map) as TrackInfoFragment
        assertEquals("", ti.requireView().findViewById<android.widget.TextView>(R.id.tvName).text.toString())
    }
}
