/*
 * Tests routes under Robolectric, starting from the route list. storeRoute saves a seven-point
 * route, with or without instructions, straight into RouteDatabase. openRouteList reaches the list
 * from the map menu, and row finds a route's view by name so it can be clicked or long-pressed.
 * followRoute uses the list's action mode to start following a route in the tracking service; feed
 * then advances the main looper's clock and posts GPS fixes, after which the tests read the
 * service's navigation info or the map's navigation panel. Private members are reached by
 * reflection.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.db.RouteDatabase
import app.db.WayPointRepository
import app.route.FloatPoint
import app.route.RouteInfo
import app.route.RouteResult
import com.miberen.mapapp.lists.AbstractWaypointListActivity
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.model.RouteInstruction.TurnSign
import com.miberen.mapapp.route.RouteInstructionsListFragmentActivity
import com.miberen.views.RouteSignView
import navigation.NavigationState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Routes as the user reaches them: map menu -> Routes, a route's details and its instructions, rename, export and
 * delete; following a route from the list's "continue tracking" with GPS fixes fed to the location manager.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RouteNavTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use fetches the system service and the database instance anew.
     */
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val routes get() = RouteDatabase.getOrCreate(app)

    // north along a street, east at the second block, north again (about 111 m and 105 m between points)
    private val path = listOf(
        19.4000 to -99.1500, 19.4010 to -99.1500, 19.4020 to -99.1500, 19.4020 to -99.1490,
        19.4020 to -99.1480, 19.4030 to -99.1480, 19.4040 to -99.1480
    ).map { AGeoPoint(it.first, it.second) }

    @Before
    fun device() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        routes.deleteRoutes(routes.queryRoutes(null, null, null, null).map { it.id }.toLongArray())
    }

    @After
    fun stopServer() = flow.stop()

    private fun instruction(text: String, sign: TurnSign, start: Int, end: Int) = RouteInstruction().apply {
        // Every instruction gets the same 105 m and 75 s. Only its text, sign and start and end
        // indices into path differ.
        setText(text); setSign(sign); setStartIndex(start); setEndIndex(end); setDistance(105.0); setDurationMs(75_000L)
    }

    /** A routed route as routes.db keeps it: its points, its contour and the instructions indexing the contour. */
    private fun storeRoute(name: String, instructions: Boolean = true): Long {
        val info = RouteInfo(name).apply { notes = "Along the centre" }
        // The indices point into path: 0 to 2 runs north, 2 to 4 east and 4 to 6 north, and Finish
        // sits at the last point, index 6.
        val instr = if (!instructions) null else listOf(
            instruction("Head north on Calle 1", TurnSign.Continue, 0, 2),
            instruction("Turn right onto Calle 5", TurnSign.TurnRight, 2, 4),
            instruction("Turn left onto Calle 8", TurnSign.TurnLeft, 4, 6),
            instruction("", TurnSign.Finish, 6, 6),
        )
        // Only the path's first and last points are given as waypoints, while all 7 points form
        // the contour. The returned id is the one later passed to getRoute.
        return routes.saveRoute(RouteResult(info, BBox84.fromPoints(path), listOf(path.first(), path.last()), path, instr))
    }

    private fun openRouteList(): RouteListActivity {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_route_list)
        return flow.follow(map, RouteListActivity::class.java)
    }

    private fun rows(list: RouteListActivity): List<String> {
        flow.idle()
        // The result is empty until the adapter is set, so waitFor callers just see no rows yet.
        val adapter = list.findViewById<RecyclerView>(R.id.recyclerView).adapter as SelectableListAdapter? ?: return emptyList()
        return adapter.items.map { (it as NamedItem).getName() }
    }

    private fun row(list: RouteListActivity, name: String): View {
        assertTrue(flow.waitFor { name in rows(list) })
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // A frame lays out the RecyclerView so a view holder exists for the position. The index
        // into rows equals the adapter position.
        flow.frame(list)
        return rv.findViewHolderForAdapterPosition(rows(list).indexOf(name))!!.itemView
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun dialog(a: FragmentActivity): android.app.Dialog {
        flow.idle()
        return (a.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog!!
    }

    /**
     * Dialogs here are either androidx or framework AlertDialogs, and both branches press the
     * positive button.
     */
    private fun pressOk(a: FragmentActivity) = when (val d = dialog(a)) {
        is AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        else -> (d as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Collects all EditTexts in view order. In the rename dialog the first one is the name field.
     */
    private fun editTexts(v: View): List<EditText> =
        if (v is EditText) listOf(v) else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { editTexts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun routeListOpensTheDetailsTheInstructionsAndRenamesExportsDeletes() {
        val id = storeRoute("Centro walk")
        val list = openRouteList()
        row(list, "Centro walk").performClick()
        val details = flow.follow(list, P2PRouteDetailsFragmentActivity::class.java)
        assertTrue(flow.waitFor { text(details, R.id.rd_name) == "Centro walk" })
        assertEquals("Along the centre", text(details, R.id.rd_desc))
        // "7 points" is the size of path, and "4 instructions" counts the Finish entry too.
        assertEquals("7 points", text(details, R.id.rd_points))
        assertEquals("4 instructions", text(details, R.id.rd_instructions))
        println("route details: " + flow.textsOnScreen(details))

        // the turn-by-turn list
        details.findViewById<View>(R.id.rd_bt_instructions).performClick()
        val instr = flow.follow(details, RouteInstructionsListFragmentActivity::class.java)
        val rv = instr.findViewById<RecyclerView>(android.R.id.list)
        assertTrue(flow.waitFor { rv.adapter?.itemCount == 4 })
        flow.frame(instr)
        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Turn right onto Calle 5", second.findViewById<TextView>(R.id.tvText).text.toString())
        assertEquals(TurnSign.TurnRight, (second.findViewById<RouteSignView>(R.id.turnSignView).turnInstruction as RouteInstruction).turnType)
        // The row's sign view must carry the second instruction's turn type, and after the click
        // so must the screen's main sign view.
        second.performClick()
        assertEquals(TurnSign.TurnRight, (instr.findViewById<RouteSignView>(R.id.routeSignView).turnInstruction as RouteInstruction).turnType)
        flow.screenshot(instr, java.io.File("target/route-instructions.png"))

        // rename: a blank name is not taken, a name is stored and shown
        shadowOf(details).clickMenuItem(2)
        // Menu item 2 opens the rename dialog. A name of a single space must leave the stored name
        // unchanged.
        editTexts(dialog(details).window!!.decorView)[0].setText(" ")
        pressOk(details)
        flow.idle()
        assertEquals("Centro walk", routes.getRoute(id)!!.getName())
        shadowOf(details).clickMenuItem(2)
        editTexts(dialog(details).window!!.decorView)[0].setText("Centro loop")
        pressOk(details)
        assertTrue(flow.waitFor { text(details, R.id.rd_name) == "Centro loop" })
        assertEquals("Centro loop", routes.getRoute(id)!!.getName())

        // export: the item dialog for this route
        shadowOf(details).clickMenuItem(3)
        flow.idle()
        // Menu item 3 puts a dialog fragment under "dialog". Its arguments give the item type and
        // this route's id.
        val export = details.supportFragmentManager.findFragmentByTag("dialog")!!
        assertEquals(3, export.requireArguments().getInt("dbItemType"))
        assertEquals(id, export.requireArguments().getLongArray("dbItemIDs")!!.single())
        (export as DialogFragment).dismiss()

        // delete after the confirmation
        shadowOf(details).clickMenuItem(4)
        // Menu item 4 asks for confirmation. Pressing OK must delete the route and close the
        // details screen.
        pressOk(details)
        assertTrue(flow.waitFor { details.isFinishing })
        assertNull(routes.getRoute(id))
    }

    @Test
    fun aRouteWithoutInstructionsOrAMissingRouteShowsSo() {
        val id = storeRoute("Drawn by hand", instructions = false)
        val list = openRouteList()
        row(list, "Drawn by hand").performClick()
        val details = flow.follow(list, P2PRouteDetailsFragmentActivity::class.java)
        assertTrue(flow.waitFor { text(details, R.id.rd_instructions) == "0 instructions" })
        details.findViewById<View>(R.id.rd_bt_instructions).performClick()
        val instr = flow.follow(details, RouteInstructionsListFragmentActivity::class.java)
        // With null instructions, the instruction list shows its empty view.
        assertEquals(View.VISIBLE, instr.findViewById<View>(android.R.id.empty).visibility)

        routes.deleteRoutes(longArrayOf(id))
        // The details screen is started with the routeIds extra, as the list would do, but for an
        // id no longer in the database.
        val gone = org.robolectric.Robolectric.buildActivity(
            P2PRouteDetailsFragmentActivity::class.java,
            android.content.Intent(app, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(id))
        ).setup().get()
        assertTrue(flow.waitFor { text(gone, R.id.rd_name) == "Route not found" })
    }

    private fun actionMode(list: RouteListActivity): ActionMode? {
        flow.idle()
        // Reflection reaches the private getActionMode of the list's base class.
        return AbstractWaypointListActivity::class.java.getDeclaredMethod("getActionMode")
            .apply { isAccessible = true }.invoke(list) as ActionMode?
    }

    /**
     * The tracking connector is also reached by reflection. Callers poll its boundService until it
     * is set.
     */
    private fun tracker(list: RouteListActivity) = AbstractWaypointListActivity::class.java.getDeclaredMethod("getTracker")
        .apply { isAccessible = true }.invoke(list) as TrackingServiceConnector?

    private fun feed(p: AGeoPoint) {
        // Five seconds of looper time pass before each fix, and the fix is stamped with the
        // current clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.latitude; longitude = p.longitude; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        flow.idle()
    }

    /** Route list, long press on the route, Continue tracking: the service follows it and the map opens. */
    private fun followRoute(name: String): Pair<TileMapActivity, TrackingService.TrackingBinder> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val list = openRouteList()
        // The long press must start an action mode. The tracking connector's service is awaited
        // before that mode's menu is used.
        row(list, name).performLongClick()
        assertNotNull(actionMode(list))
        assertTrue(flow.waitFor { tracker(list)?.boundService != null })
        val service = tracker(list)!!.boundService!!
        // Action-mode item 200 starts following the route. The wait below ends once the service
        // has a navigable route.
        actionMode(list)!!.menu.performIdentifierAction(200, 0)
        assertTrue(flow.waitFor { service.getNavigableRoute() != null })
        // Returns the map screen started for the route, together with the service binder, for the
        // assertions.
        return flow.follow(list, TileMapActivity::class.java) to service
    }

    @Test
    fun continueTrackingNavigatesTheRouteUntilTheNextInstructionAndReportsOffRoute() {
        val id = storeRoute("Centro walk")
        val (map, service) = followRoute("Centro walk")
        assertEquals(id, service.getNavigableRoute()!!.routeInfo.id)
        // Bit 32 of the state must be set here. The test without the permission checks that it
        // stays clear.
        assertTrue(service.state and 32 != 0)
        // the map shows the followed route
        assertTrue(flow.waitFor { map.orCreateMapoverlayManager.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.P2P_ROUTE) })

        fun shown() = service.navigationInfo?.instruction?.instruction?.getText()
        feed(path[0])
        assertEquals(NavigationState.OnRoute, service.navigationInfo!!.state)
        // The expected text is the second instruction: at index 0 the instruction shown is the
        // turn at index 2, not the heading north.
        assertEquals("Turn right onto Calle 5", shown())
        feed(path[1])
        feed(path[2])
        feed(path[3])
        assertEquals(NavigationState.OnRoute, service.navigationInfo!!.state)
        // path[3] lies between the turns at indices 2 and 4, so the next turn is the one at index
        // 4.
        assertEquals("Turn left onto Calle 8", shown())
        // The distance from path[3] to the end is 105 m east plus two 111 m steps north, about 327
        // m.
        assertEquals(327.0, service.navigationInfo!!.remainingDistance, 25.0)

        // off the route, west of the turn: after some fixes the navigator reports it
        repeat(12) { feed(AGeoPoint(19.4045, -99.1510)) }
        // The point lies about 315 m (0.003° of longitude) west of the route's last leg. Twelve
        // fixes there must leave the navigator OffRoute with no instruction.
        assertEquals(NavigationState.OffRoute, service.navigationInfo!!.state)
        assertNull(shown())
        service.stopRouting()
    }

    @Test
    fun theNavigationPanelShowsTheNextInstructionAndTheRemainingDistance() {
        storeRoute("Centro walk")
        val (map, service) = followRoute("Centro walk")
        feed(path[0])
        assertEquals("Turn right onto Calle 5", text(map, R.id.nav_tv_instruction))
        // At path[0] the turn at index 2 is two 111 m steps away (222 m), shown as "200m". The
        // whole route of about 654 m shows as "Remaining: 700m", so the texts match rounding to
        // 100 m.
        assertEquals("200m", text(map, R.id.nav_tv_instruction_dist))
        assertEquals("Remaining: 700m", text(map, R.id.nav_tv_remaining))
        path.subList(1, 4).forEach { feed(it) }
        assertEquals("Turn left onto Calle 8", text(map, R.id.nav_tv_instruction))
        // At path[3], the remaining 327 m shows as "Remaining: 300m".
        assertEquals("Remaining: 300m", text(map, R.id.nav_tv_remaining))
        map.setZoomLevel(16)
        map.getMapView().setMapCenter(path[3])
        flow.showTiles(map)
        flow.screenshot(map, java.io.File("target/nav-panel.png"))
        // Next: the shown turn counts as done, the destination follows
        map.findViewById<View>(R.id.nav_bt_advance).performClick()
        // After Next, the Finish instruction, whose text is empty in storeRoute, must be shown
        // with the destination message.
        flow.idle()
        assertEquals("You have reached your destination", text(map, R.id.nav_tv_instruction))
        // the setting hides the instruction, the remaining distance stays
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_nav_show_instructions", false).commit()
        flow.idle()
        assertFalse(map.findViewById<View>(R.id.nav_instruction).isShown)
        assertTrue(map.findViewById<View>(R.id.nav_tv_remaining).isShown)
        service.stopRouting()
    }

    @Test
    fun continueTrackingWithoutTheLocationPermissionStartsNothing() {
        storeRoute("Centro walk")
        val list = openRouteList()
        row(list, "Centro walk").performLongClick()
        assertTrue(flow.waitFor { tracker(list)?.boundService != null })
        // Without the granted permission, the same action item must leave no route in the service
        // and keep the list open.
        actionMode(list)!!.menu.performIdentifierAction(200, 0)
        flow.idle()
        val service = tracker(list)!!.boundService!!
        assertNull(service.getNavigableRoute())
        assertEquals(0, service.state and 32)
        assertFalse(list.isFinishing)
    }

    private fun pickerRows(map: TileMapActivity): RecyclerView {
        shadowOf(map).clickMenuItem(R.string.menu_goto_waypoint)
        flow.idle()
        // The menu shows the waypoint picker as a DialogFragment tagged "dialog", and its
        // RecyclerView lists the waypoints.
        val picker = map.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        return picker.dialog!!.findViewById(R.id.recyclerView)
    }

    @Test
    fun goToAWaypointDrawsTheLineAndDistanceToIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val wps = WayPointRepository.getOrCreate(app)
        // Removes the stored waypoints of itemType 0 so that the new one is the only row the
        // picker lists.
        wps.deleteWayPointsByIds(wps.queryWayPoints("itemType=?", arrayOf("0")).map { it.id }.toLongArray())
        wps.insertWayPoint(com.miberen.mapapp.model.WayPoint("Zocalo", 19.4326, -99.1332, 1000L))
        val map = flow.openMap(waitForService = true)
        val rv = pickerRows(map)
        assertTrue(flow.waitFor { rv.adapter?.itemCount == 1 })
        flow.frame(map)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val service = map.getTrackingService()!!
        assertTrue(flow.waitFor { service.state and 512 != 0 })
        assertEquals("Zocalo", service.getTargetLabel())

        // a fix 1.11 km south of the target: the goto overlay draws the line to it, labelled with the distance
        feed(AGeoPoint(19.4226, -99.1332))
        // The fix lies 0.01° of latitude south of the target, about 1.11 km, which is the label
        // expected below.
        val goto = map.orCreateMapoverlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.GOTO_POINT)!!
        // The label is a private field of the overlay, so it is read by reflection, and it may be
        // null.
        val label = goto.javaClass.getDeclaredField("label").apply { isAccessible = true }.get(goto) as String?
        assertEquals("1.11 km", label)
        map.setZoomLevel(14)
        // The centre at 19.4276 lies halfway between the fix at 19.4226 and the target at 19.4326.
        map.getMapView().setMapCenter(AGeoPoint(19.4276, -99.1332))
        flow.showTiles(map)
        val shot = android.graphics.BitmapFactory.decodeFile(flow.screenshot(map, java.io.File("target/goto-point.png")).path)
        // the dashed line between the position and the target in the hue of track_color_1 (#D81B60; the first start's
        // tutorial dims the screen), away from the icon at the target
        val from = FloatPoint().also { map.getMapView().projectPoint(AGeoPoint(19.4226, -99.1332), it) }
        val to = FloatPoint().also { map.getMapView().projectPoint(AGeoPoint(19.4326, -99.1332), it) }
        // Projected points are in map view coordinates while the screenshot covers the window, so
        // the map's top offset is added to each y.
        val mapTop = IntArray(2).also { (map.getMapView() as View).getLocationInWindow(it) }[1]
        // Rows run from 20 px below the target down to the position, and columns span 3 px on
        // either side of the position's x. Both points share a longitude, so the line is vertical
        // there.
        val linePixels = (to.y.toInt() + 20 until from.y.toInt()).sumOf { y ->
            (from.x.toInt() - 3..from.x.toInt() + 3).count { x -> shot.getPixel(x, y + mapTop).let { c ->
                val (r, g, b) = Triple(android.graphics.Color.red(c), android.graphics.Color.green(c), android.graphics.Color.blue(c))
                // A pixel counts when red clearly exceeds green and blue lies between them. This
                // tests the hue rather than an exact colour.
                r > 3 * g + 10 && r > b && b > g } }
        }
        assertTrue("line pixels: $linePixels", linePixels > 20)
        service.stopGoto()
    }

    @Test
    fun goToWithoutWaypointsSaysSo() {
        val wps = WayPointRepository.getOrCreate(app)
        wps.deleteWayPointsByIds(wps.queryWayPoints("itemType=?", arrayOf("0")).map { it.id }.toLongArray())
        val map = flow.openMap(waitForService = true)
        val rv = pickerRows(map)
        val title = (rv.rootView.findViewById<TextView>(R.id.tvTitle))
        // With no waypoints the picker's title must read "No waypoints found", and bit 512 must
        // stay clear in the service state.
        assertTrue(flow.waitFor { title.text.toString() == "No waypoints found" })
        assertEquals(0, map.getTrackingService()!!.state and 512)
    }
}
