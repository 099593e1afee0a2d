/*
 * Drives the folder-based route list from the map's menu in Robolectric and checks the list
 * against RouteDatabase, the route cache and toasts. Before each test the route store is emptied,
 * one route is fetched from the RouteMediatorStub server and saved under a fixed name, so every
 * test starts from that single row. openList opens the list screen, and rows reads the names its
 * adapter shows. act checks a row and presses an item of the action mode that the check opens,
 * while positive and the file's views walker answer the dialogs those items raise.
 */
package com.miberen.mapapp.lists

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import app.db.RouteDatabase
import app.routing.MediatorRouteRequester
import com.miberen.mapapp.BaseCheckListFragment
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteCache
import com.miberen.mapapp.RouteListFragment
import com.miberen.mapapp.RouteListFragmentActivity
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.stubs.RouteMediatorStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The folder-based route list as the user reaches it: map menu -> "Routes (folders)". */
@RunWith(RobolectricTestRunner::class)
class RouteFoldersTest {

    private val flow = StartFlow()
    /**
     * Started while the test object is built, before fetchRoute runs, so its baseUrl is ready for
     * the system property; stopped in stop().
     */
    private val mediator = RouteMediatorStub.start(0)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls RouteDatabase.getOrCreate again rather than holding one instance
     * in a field.
     */
    private val routes get() = RouteDatabase.getOrCreate(app)
    /**
     * Set in fetchRoute; sortByNameAndByDate renames it and saves it again.
     */
    private lateinit var route: app.route.RouteResult

    @Before
    fun fetchRoute() {
        // a route as the online route mediator (its local stand-in) answers it, saved to routes.db
        System.setProperty("mapapp.routing.base", mediator.baseUrl())
        // the store outlives a test (as in RouteNavTest)
        routes.deleteRoutes(routes.queryRoutes(null, null, null, null).map { it.id }.toLongArray())
        // Built only after the property is set; the first route type offered for "en" plans a
        // route between the two points.
        val requester = MediatorRouteRequester()
        val result = requester.requestRoute(app, requester.getRouteTypes(app, "en").first(),
            listOf(AGeoPoint(19.4326, -99.1332), AGeoPoint(19.4500, -99.1000)), 0, false)
        // On failure the mediator's error message becomes the assertion text, so a failed request
        // stops the test here.
        assertTrue(result.errorMessage, result.isSuccess)
        route = result.routes.first()
        // Named before saving so every test can find the row by this name.
        route.routeInfo.setName("Zocalo - Tlatelolco")
        routes.saveRoute(route)
    }

    @After
    fun stop() {
        flow.stop()
        mediator.stop()
        // Clearing the property keeps the stopped mediator's address from reaching later tests run
        // in the same process.
        System.clearProperty("mapapp.routing.base")
    }

    private fun openList(): Pair<RouteListFragmentActivity, RouteListFragment> {
        val map = flow.openMap()
        // The menu item is clicked by the string resource id of its title, and follow then returns
        // the activity that click started.
        shadowOf(map).clickMenuItem(R.string.menu_route_folders)
        val host = flow.follow(map, RouteListFragmentActivity::class.java)
        // Found by its tag; if no fragment has that tag the lookup gives null and the cast throws.
        val fragment = host.supportFragmentManager.findFragmentByTag("route_list") as RouteListFragment
        return host to fragment
    }

    /**
     * Reads the names in adapter order, positions 0 to count - 1; with no adapter yet the list is
     * empty, and every item must be a NamedItem.
     */
    private fun rows(f: RouteListFragment) =
        (0 until (f.listView.adapter?.count ?: 0)).map { (f.listView.adapter.getItem(it) as NamedItem).getName() }

    /** Taps the row [name] (it is checked, the action mode opens) and presses the action mode's item [itemId]. */
    private fun act(f: RouteListFragment, name: String, itemId: Int) {
        // Waits until the row appears, failing with the rows seen so far.
        assertTrue(rows(f).toString(), flow.waitFor { name in rows(f) })
        val lv = f.listView
        val pos = rows(f).indexOf(name)
        // The row view is made fresh by the adapter, so the click works even before layout; it
        // checks the row and opens the action mode.
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, lv.adapter.getItemId(pos))
        flow.idle()
        // The action mode is read through reflection on the declared getActionMode of
        // BaseCheckListFragment, with access forced.
        val mode = BaseCheckListFragment::class.java.getDeclaredMethod("getActionMode")
            .apply { isAccessible = true }.invoke(f) as ActionMode
        // The item goes straight to a new action-mode callback instead of through a menu view;
        // findItem gives null for an id the mode's menu lacks.
        f.createActionModeCallback().onActionItemClicked(mode, mode.menu.findItem(itemId))
        flow.idle()
    }

    /**
     * Presses OK on the newest dialog as an AppCompat AlertDialog; the tests fall back to it
     * wherever a dialog is not the platform AlertDialog.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun listShowsTheSavedRouteAndDetailsOpen() {
        val (host, fragment) = openList()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment) == listOf("Zocalo - Tlatelolco") })
        // Built from the adapter directly so the name field can be read without a layout pass.
        val row = fragment.listView.adapter.getView(0, null, fragment.listView)
        // the length of the mediator's route (it runs straight, about 4 km)
        assertTrue(flow.textsOnScreen(host).toString(), flow.waitFor { flow.textsOnScreen(host).any { it.endsWith("km") } })
        assertTrue(row.findViewById<android.widget.TextView>(R.id.tvName).text == "Zocalo - Tlatelolco")
        // Details
        act(fragment, "Zocalo - Tlatelolco", 14)
        // Pressing Details through act starts the details screen from the list, which then shows
        // the route's name.
        val details = flow.follow(host, P2PRouteDetailsFragmentActivity::class.java)
        assertTrue(flow.waitFor { "Zocalo - Tlatelolco" in flow.textsOnScreen(details) })
        // New folder: a folder row on top, labelled as such
        shadowOf(host).clickMenuItem(120)
        flow.idle()
        // New folder raises a platform AlertDialog here, whose first EditText takes the folder
        // name.
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        views(dlg.window!!.decorView).filterIsInstance<EditText>().first().setText("Trips")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new folder is listed above the route.
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment) == listOf("Trips", "Zocalo - Tlatelolco") })
        assertTrue(fragment.listView.adapter.getView(0, null, fragment.listView)
            .findViewById<android.widget.TextView>(R.id.tvDesc).text == "Route folder")
    }

    @Test
    fun sortByNameAndByDate() {
        // The test relies on this second save adding a second, newer row, as the wait for two rows
        // below expects.
        route.routeInfo.setName("Zumpango")
        routes.saveRoute(route)
        val (host, fragment) = openList()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment).size == 2 })
        // options menu Sort by > Date: the newest first; Sort by > Name: alphabetically
        shadowOf(host).clickMenuItem(132)
        // Date sort puts Zumpango, saved last, first; name sort puts Zocalo first because "o"
        // sorts before "u".
        assertEquals(listOf("Zumpango", "Zocalo - Tlatelolco"), rows(fragment))
        shadowOf(host).clickMenuItem(131)
        assertEquals(listOf("Zocalo - Tlatelolco", "Zumpango"), rows(fragment))
    }

    @Test
    fun copyRenameAndDeleteUpdateTheStoreAndTheCache() {
        val (_, fragment) = openList()
        // Copy with "Reverse the route" (FetchRouteCoroutine)
        act(fragment, "Zocalo - Tlatelolco", 7)
        val copy = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The copy dialog must hold exactly one CheckBox, or single throws.
        views(copy.window!!.decorView).filterIsInstance<android.widget.CheckBox>().single().isChecked = true
        positive()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment).size == 2 })
        // The copy is the only row whose name differs; it must keep the original name as its start
        // and end with a closing parenthesis.
        val reversed = rows(fragment).single { it != "Zocalo - Tlatelolco" }
        assertTrue(reversed, reversed.startsWith("Zocalo - Tlatelolco") && reversed.endsWith(")"))
        // Edit > Rename, a new name and notes (UpdateRouteCoroutine)
        act(fragment, reversed, 201)
        val dlg = ShadowDialog.getLatestDialog()
        val fields = views(dlg.window!!.decorView).filterIsInstance<EditText>()
        // The first EditText takes the name, the second the notes.
        fields[0].setText("Back home"); fields[1].setText("Evening")
        (dlg as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick() ?: positive()
        assertTrue(rows(fragment).toString(), flow.waitFor { "Back home" in rows(fragment) })
        assertEquals("Route updated", ShadowToast.getTextOfLatestToast())
        // The notes are read back from the store under the new name, so the update must reach
        // routes.db and not only the list.
        assertEquals("Evening", routes.queryRoutes("name=?", arrayOf("Back home"), null, null).single().notes)
        // Delete, confirmed (AddToRouteCacheCoroutine: gone from the store, its id in the route cache)
        val id = routes.queryRoutes("name=?", arrayOf("Back home"), null, null).single().id
        // Delete raises a confirmation answered like the rename dialog: as a platform AlertDialog
        // if it is one, else through positive().
        act(fragment, "Back home", 200)
        (ShadowDialog.getLatestDialog() as android.app.Dialog).let {
            (it as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick() ?: positive()
        }
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment) == listOf("Zocalo - Tlatelolco") })
        // Deleting removes the route from the store and records its id in
        // RouteCache.secondaryList; the !! throws if that list was never created.
        assertTrue(routes.getRoute(id) == null && RouteCache.secondaryList!!.contains(id))
    }

    @Test
    fun renamingARouteDeletedMeanwhileStoresNothing() {
        val (_, fragment) = openList()
        // The rename dialog opens first, and every route is then removed underneath it.
        act(fragment, "Zocalo - Tlatelolco", 201)
        // the route is deleted elsewhere (its details screen) while the name dialog is open
        routes.deleteRoutes(routes.queryRoutes(null, null, null, null).map { it.id }.toLongArray())
        val dlg = ShadowDialog.getLatestDialog()
        views(dlg.window!!.decorView).filterIsInstance<EditText>()[0].setText("Ghost")
        (dlg as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick() ?: positive()
        // The condition is never true, so this only waits out the allowance of 2, giving the
        // rename's background work time to end.
        flow.waitFor(2) { false }
        // No success toast may show and the store must stay empty: the rename must not write the
        // deleted route back.
        assertFalse(ShadowToast.getTextOfLatestToast() == "Route updated")
        assertTrue(routes.queryRoutes(null, null, null, null).isEmpty())
    }
}

/**
 * Lists a view and all its descendants depth-first, each parent before its children; being
 * private, it is visible only in this file.
 */
private fun views(v: android.view.View): List<android.view.View> =
    listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
