package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import app.bottomsheet.GeoPointInfoFragment
import app.bottomsheet.WaypointInfoFragment
import app.db.RouteDatabase
import app.db.WayPointRepository
import app.route.FloatPoint
import app.route2.RouteSetupFragment
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.stubs.RouteMediatorStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The map's taps and routes as the user makes them: a tap on a waypoint opens its sheet; a long press opens the
 * position sheet, whose Route button plans a route from the device to the point with the route mediator (a local
 * stand-in) and Start saves it; "Draw a route" in the menu lets the user tap a route onto the map and save it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutePlanTest {

    /**
     * JUnit makes a new instance per test, so every test gets its own flow and its own mediator
     * stub; both are stopped in stopServers.
     */
    private val flow = StartFlow()
    private val mediator = RouteMediatorStub.start(0)
    private val app = RuntimeEnvironment.getApplication()
    private val routes get() = RouteDatabase.getOrCreate(app)

    /**
     * Set before any map opens, so routing and geocoding requests go to this test's stub.
     */
    @Before
    fun setUp() {
        System.setProperty("mapapp.routing.base", mediator.baseUrl())
        System.setProperty("mapapp.geocoder.base", mediator.baseUrl())
    }

    /**
     * The properties are cleared so that later tests do not send requests to a stopped stub.
     */
    @After
    fun stopServers() {
        flow.stop()
        mediator.stop()
        System.clearProperty("mapapp.routing.base")
        System.clearProperty("mapapp.geocoder.base")
    }

    /** Routing is a pro feature: Play reports the pro purchase (as ImportTest does); the device knows where it is. */
    private fun proUserAt(lat: Double, lon: Double) {
        StartFlow.buyPro()
        StartFlow.deviceAt(lat, lon)
    }

    /**
     * The event comes from a pool and is recycled right after dispatch; it must not be kept.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    /**
     * DOWN and UP share one down time so they form a single gesture. The 400 ms idle outlasts the
     * standard 300 ms double-tap timeout, so a detector waiting for a second tap still reports the
     * single tap.
     */
    private fun tap(v: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(v, MotionEvent.ACTION_DOWN, x, y, down)
        touch(v, MotionEvent.ACTION_UP, x, y, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun showArea(map: TileMapActivity, lat: Double, lon: Double, zoom: Int) {
        map.getMapView().setZoomLevel(zoom)
        map.getMapView().setMapCenter(AGeoPoint(lat, lon))
        // A frame lays out the new zoom and centre before points are projected or pressed.
        flow.frame(map)
    }

    /**
     * Pre-order: the root first, then each child's subtree in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun routeSetup(map: TileMapActivity) =
        map.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") as RouteSetupFragment?

    /** Long press on the map centre, then the position sheet's Route button. */
    private fun planRouteToCentre(map: TileMapActivity): RouteSetupFragment {
        val mv = map.getMapView()
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is GeoPointInfoFragment })
        val route = map.findViewById<View>(R.id.bt_route)
        // The Route button must be visible on the position sheet before it is clicked.
        assertEquals(View.VISIBLE, route.visibility)
        route.performClick()
        // Waits for the setup fragment's view, not just the fragment, since callers look up views
        // inside it at once.
        assertTrue(flow.waitFor { routeSetup(map)?.view != null })
        return routeSetup(map)!!
    }

    @Test
    fun tapOnAWaypointOpensItsSheet() {
        val id = WayPointRepository.getOrCreate(app).insertWayPoint(WayPoint("Pico de Orizaba", 19.03, -97.27, 3000L))
        val map = flow.openMap(waitForService = true)
        // the waypoint list's "show on map" hands the map these extras
        flow.reached!!.newIntent(Intent(map, map.javaClass)
            .putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", longArrayOf(id)))
        assertTrue(flow.waitFor { map.orCreateMapoverlayManager.getWaypointOverlay()?.getWayPointCount() == 1 })
        flow.frame(map)
        val p = FloatPoint()
        map.getMapView().projectPoint(AGeoPoint(19.03, -97.27), p)
        // the icon stands on the point: tap it a little above
        tap(map.getMapView(), p.x, p.y - 5)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is WaypointInfoFragment })
        assertTrue(flow.waitFor { "Pico de Orizaba" in flow.textsOnScreen(map) })
        flow.screenshot(map, java.io.File("target/waypoint-sheet.png"))
        // back closes the sheet
        map.onBackPressedDispatcher.onBackPressed()
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") == null })
    }

    @Test
    fun aPressedPointIsSavedAsWaypoint() {
        val store = WayPointRepository.getOrCreate(app)
        val map = flow.openMap(waitForService = true)
        showArea(map, 19.30, -99.60, 12)
        val mv = map.getMapView()
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is GeoPointInfoFragment })
        assertTrue(flow.textsOnScreen(map).any { it.contains("19.3") && it.contains("99.6") })
        flow.screenshot(map, java.io.File("target/position-sheet.png"))
        // Save: the address lookup (WayPointLookupCoroutine), then the waypoint dialog (AddWaypointFromMapActivity)
        map.findViewById<View>(R.id.bt_save).performClick()
        val add = flow.follow(map, AddWaypointFromMapActivity::class.java)
        assertTrue(flow.waitFor { (add.supportFragmentManager.findFragmentByTag("add_wp") as androidx.fragment.app.DialogFragment?)?.dialog != null })
        val dlg = (add.supportFragmentManager.findFragmentByTag("add_wp") as androidx.fragment.app.DialogFragment).dialog as android.app.AlertDialog
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(flow.waitFor {
            // 0.01° is about 1.1 km, tolerance enough for the press landing near but not exactly
            // on the centre.
            store.queryWayPoints("1=1", arrayOf()).any { Math.abs(it.latitude - 19.30) < 0.01 && Math.abs(it.longitude + 99.60) < 0.01 }
        })
    }

    @Test
    fun routeFromTheDeviceToAPressedPointIsPlannedAndSaved() {
        proUserAt(19.4326, -99.1332)
        val map = flow.openMap(waitForService = true)
        showArea(map, 19.45, -99.10, 12)
        val before = routes.countRoutes()
        val setup = planRouteToCentre(map)

        val start = setup.requireView().findViewById<TextView>(R.id.tvStartName)
        val distance = map.findViewById<TextView>(R.id.tvDistance)
        assertTrue(flow.waitFor { map.findViewById<View>(R.id.btStart)?.isEnabled == true })
        // The stub expects lon,lat pairs separated by ";", the device first; the trailing ";"
        // shows the pressed point follows.
        assertTrue(mediator.requests().any { it.contains("fetchRoute?lonLats=-99.1332,19.4326;") })
        assertTrue(distance.text.isNotBlank())
        // the start is named by reverse geocoding
        assertTrue(flow.waitFor { start.text.startsWith("Place 19.4326") })

        flow.screenshot(map, java.io.File("target/route-setup.png"))
        map.findViewById<View>(R.id.btStart).performClick()
        assertTrue(flow.waitFor { routes.countRoutes() == before + 1 })
        // and the tracking service follows it
        assertTrue(flow.waitFor { map.getTrackingService()?.getNavigableRoute() != null })
        val saved = routes.queryRoutes(null, null, "_id DESC", "1").first()
        assertTrue(saved.getName().startsWith("Place 19.4326"))
        // the stand-in's route runs straight: 3.98 km from the device to the pressed point
        assertEquals(3985.0, saved.distance, 50.0)
    }

    /** Taps the title of the route setup's expandable section [id]. */
    private fun expand(map: TileMapActivity, id: Int): ViewGroup {
        val section = map.findViewById<ViewGroup>(id)
        // Child 0 of an expandable section is its title; a click toggles the section open or
        // closed.
        section.getChildAt(0).performClick()
        flow.idle()
        return section
    }

    /** A pro user in Mexico City plans a route to the map centre; returns the map once the route is there. */
    private fun routePlannedToCentre(): TileMapActivity {
        proUserAt(19.4326, -99.1332)
        val map = flow.openMap(waitForService = true)
        showArea(map, 19.45, -99.10, 12)
        planRouteToCentre(map)
        assertTrue(flow.waitFor { map.findViewById<View>(R.id.btStart)?.isEnabled == true })
        return map
    }

    @Test
    fun theSetupPanelsInstructionsSectionListsTheRoutesInstructions() {
        val map = routePlannedToCentre()

        expand(map, R.id.expandableInstructions)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("frag_instr")?.view != null })
        // the sheet collapses; the list shows in the setup panel above it
        val list = map.findViewById<View>(R.id.instructionsContainer).findViewById<androidx.recyclerview.widget.RecyclerView>(android.R.id.list)
        assertTrue(flow.waitFor { flow.frame(map); (list.adapter?.itemCount ?: 0) > 0 })
        // the stand-in's route: one instruction to the destination, then the arrival
        assertEquals(2, list.adapter!!.itemCount)
        val texts = flow.textsOnScreen(map)
        assertTrue(texts.toString(), "Go to the destination" in texts && "Arrive at the destination" in texts)
        assertEquals(View.GONE, (list.parent as View).findViewById<View>(android.R.id.empty).visibility)
        flow.screenshot(map, java.io.File("target/route-setup-instructions.png"))
        // a tap on the first instruction moves the map to where it starts: the device
        list.getChildAt(0).performClick()
        flow.idle()
        assertEquals(-99.1332, map.getMapView().getMapCenter().longitude, 0.001)
        // a second tap closes it
        expand(map, R.id.expandableInstructions)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("frag_instr") == null })
    }

    @Test
    fun theSurfaceAndRoadClassSectionsShowTheirEmptyTextForARouteWithoutSuchData() {
        val map = routePlannedToCentre()
        // the stand-in route has no legs (surfaces) and no segments (road classes): the setup hides both sections;
        // their titles are tapped as a user does on a route that has them
        for ((id, tag) in listOf(R.id.expandableSurface to "frag_surface", R.id.expandableRoadClasses to "frag_road_classes")) {
            assertEquals(View.GONE, map.findViewById<View>(id).visibility)
            expand(map, id)
            assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag(tag)?.view != null })
            val panel = map.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
            assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.tvEmpty).visibility)
            assertEquals(0, panel.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0)
            expand(map, id)
            assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag(tag) == null })
        }
    }

    /** Picks [title] in the popup menu shown last. */
    private fun pickInPopup(title: String) {
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // single throws if the title is missing or appears twice, so a renamed string fails here
        // rather than picking the wrong item.
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.single { it.title == title }
        // The listener is invoked directly; the popup is never really shown under Robolectric.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        flow.idle()
    }

    /**
     * Only the screen's direct children are listed; keys nested inside categories do not appear.
     */
    private fun prefKeys(screen: androidx.fragment.app.FragmentActivity) =
        (screen.supportFragmentManager.findFragmentByTag("pref_frag") as androidx.preference.PreferenceFragmentCompat)
            .preferenceScreen.let { s -> (0 until s.preferenceCount).map { s.getPreference(it).key } }

    @Test
    fun thePanelsMoreMenusOpenTheMarkerAndTheNavigationSettings() {
        proUserAt(19.4326, -99.1332)
        val map = flow.openMap(waitForService = true)
        showArea(map, 19.45, -99.10, 12)
        val mv = map.getMapView()
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is GeoPointInfoFragment })
        map.findViewById<View>(R.id.bt_more).performClick()
        pickInPopup(map.getString(R.string.map_mrkrs_prefs))
        val markers = flow.follow(map, com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity::class.java)
        assertTrue(prefKeys(markers).toString(), "mrkr.fetch_height" in prefKeys(markers))

        val setup = planRouteToCentre(map)
        assertTrue(setup.isAdded)
        map.findViewById<View>(R.id.btMore).performClick()
        pickInPopup(map.getString(ResourceIds2.settings))
        val nav = flow.follow(map, com.miberen.mapapp.prefs.NavigationPreferenceActivity::class.java)
        assertTrue("cb_nav_show_instructions" in prefKeys(nav))
    }

    @Test
    fun optionsSaveRouteStoresTheRouteUnderItsTitle() {
        val map = routePlannedToCentre()
        val start = map.findViewById<TextView>(R.id.tvStartName)
        // The route takes its name from the start, so the geocoded name must be in place before
        // saving.
        assertTrue(flow.waitFor { start.text.startsWith("Place 19.4326") })
        val before = routes.countRoutes()
        map.findViewById<View>(R.id.btMore).performClick()
        pickInPopup(map.getString(ResourceIds2.saveRoute))
        assertEquals(before + 1, routes.countRoutes())
        val name = routes.queryRoutes(null, null, "_id DESC", "1").first().getName()
        assertTrue(name, name.startsWith("Place 19.4326"))
    }

    @Test
    fun calcRouteIntentPlansBetweenItsPoints() {
        proUserAt(19.4326, -99.1332)
        val map = flow.openMap(waitForService = true)
        // as AppHelper.startRouteCalc sends it
        flow.reached!!.newIntent(Intent(map, map.javaClass).putExtra("com.miberen.view.what", "calc_route")
            .putExtra("agPoints", arrayListOf(AGeoPoint(19.40, -99.15), AGeoPoint(19.42, -99.12))))
        assertTrue(flow.waitFor { map.findViewById<View>(R.id.btStart)?.isEnabled == true })
        // Doubles print without trailing zeros: 19.40 appears as "19.4", with lon before lat for
        // each point.
        assertTrue(mediator.requests().any { it.contains("lonLats=-99.15,19.4;-99.12,19.42") })
    }

    @Test
    fun aRouteTheProviderCannotFindShowsItsError() {
        // Tijuana to Mexico City: longer than the mediator stand-in routes, it answers "success": false
        proUserAt(32.52, -117.03)
        val map = flow.openMap(waitForService = true)
        showArea(map, 19.43, -99.13, 10)
        val setup = planRouteToCentre(map)
        val error = setup.requireView().findViewById<TextView>(R.id.tvError)
        assertTrue(flow.waitFor { error.isShown && error.text.contains("not successful") })
        // With no route found, Start stays disabled.
        assertEquals(false, map.findViewById<View>(R.id.btStart)?.isEnabled)
    }

    @Test
    fun aRouteDrawnByHandIsSaved() {
        val map = flow.openMap(waitForService = true)
        showArea(map, 19.43, -99.13, 12)
        val before = routes.countRoutes()
        shadowOf(map).clickMenuItem(R.string.route_draw)
        flow.idle()
        val mv = map.getMapView()
        // Save is an item in the action bar, found by its title; first throws if it is not there.
        fun save() = views(map.window.decorView).filterIsInstance<ActionMenuItemView>()
            .first { it.text.toString() == map.getString(R.string.route_save) }.performClick()

        tap(mv, mv.width * 0.3f, mv.height * 0.3f)
        save()
        // one point is no route: the editor says so and stays open
        assertEquals(map.getString(R.string.route_too_few_points), ShadowToast.getTextOfLatestToast())
        assertEquals(before, routes.countRoutes())

        tap(mv, mv.width * 0.6f, mv.height * 0.4f)
        tap(mv, mv.width * 0.7f, mv.height * 0.7f)
        save()
        flow.idle()
        // The first tap is kept, so the route has 1 + 2 = 3 points.
        assertEquals(before + 1, routes.countRoutes())
        val saved = routes.queryRoutes(null, null, "_id DESC", "1").first()
        assertEquals(3, routes.getRoutePoints(saved.getId()).size)
        assertTrue(saved.distance > 0)
        // Saving ends the draw mode, leaving no map action mode active.
        assertEquals(false, map.getMapActionController().isAnyModeActive())
    }
}
