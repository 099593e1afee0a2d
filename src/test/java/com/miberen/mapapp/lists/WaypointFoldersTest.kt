/*
 * Drives the folder-based waypoint list from the map menu in Robolectric and checks its rows
 * against WayPointRepository. emptyStore clears every waypoint before each test, and openList then
 * inserts two waypoints before opening the list, so a test that needs more entries inserts them
 * before calling openList. rows reads the names the adapter shows. The tests create a folder, open
 * one by its icon, sort, and delete a checked row through the action mode and its confirmation
 * dialog, checking both the list and the store.
 */
package com.miberen.mapapp.lists

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import app.db.WayPointRepository
import com.miberen.mapapp.BaseCheckListFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.WaypointListFragment
import com.miberen.mapapp.WaypointListFragmentActivity
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The folder-based waypoint list as the user reaches it: map menu -> "Waypoints (folders)". */
@RunWith(RobolectricTestRunner::class)
class WaypointFoldersTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getOrCreate again.
     */
    private val repo get() = WayPointRepository.getOrCreate(app)

    @After
    fun stopServer() = flow.stop()

    /** The store outlives a test (as in RouteFoldersTest). */
    @Before
    fun emptyStore() = repo.deleteWayPointsByIds(repo.queryWayPoints("1=1", arrayOf()).map { it.id }.toLongArray())

    private fun openList(): Pair<WaypointListFragmentActivity, WaypointListFragment> {
        // Zocalo's time is 100_000 ms, 100 seconds, after Ajusco's, which fixes their order in the
        // date sort.
        repo.insertWayPoint(WayPoint("Ajusco", 19.21, -99.26, 1_700_000_000_000L))
        repo.insertWayPoint(WayPoint("Zocalo", 19.43, -99.13, 1_700_000_100_000L))
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_folders)
        val host = flow.follow(map, WaypointListFragmentActivity::class.java)
        // Found by its tag; the cast throws if no fragment has it.
        val fragment = host.supportFragmentManager.findFragmentByTag("wp_list") as WaypointListFragment
        return host to fragment
    }

    /**
     * Names in adapter order, empty while no adapter is set.
     */
    private fun rows(f: WaypointListFragment) =
        (0 until (f.listView.adapter?.count ?: 0)).map { (f.listView.adapter.getItem(it) as NamedItem).getName() }

    @Test
    fun listShowsStoredWaypointsAndNewFolderIsStored() {
        val (host, fragment) = openList()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment).containsAll(listOf("Ajusco", "Zocalo")) })
        // options menu "New folder", a name, OK
        shadowOf(host).clickMenuItem(120)
        flow.idle()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        editTexts(dlg.window!!.decorView).first().setText("Trips")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(rows(fragment).toString(), flow.waitFor { "Trips" in rows(fragment) })
        // Trips must be the only folder, since emptyStore left none before it.
        assertEquals(listOf("Trips"), repo.getFolders().map { it.getName() })
    }

    @Test
    fun tapOnAFolderIconOpensTheFolder() {
        // createWayPoint builds the folder entry, and insertWayPoint returns its id.
        val folderId = repo.insertWayPoint(WayPointRepository.createWayPoint(app, "Trips"))
        // The folder's id is put in the waypoint's timestamp field, which the test expects to
        // place the waypoint inside Trips.
        repo.insertWayPoint(WayPoint("Nevado de Toluca", 19.10, -99.76, 1_700_000_200_000L).apply { timestamp = folderId })
        val (host, fragment) = openList()
        // Three top-level rows: the folder first, then the two waypoints from openList; the
        // waypoint inside the folder is not among them.
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment).size == 3 && rows(fragment)[0] == "Trips" })
        // A frame lays the list out, so getChildAt(0) is the folder row's view.
        flow.frame(host)
        fragment.listView.getChildAt(0).findViewById<android.view.View>(R.id.ivIcon).performClick()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment) == listOf("Nevado de Toluca") })
        // The open folder's name stays on screen while only its waypoint is listed.
        assertTrue(flow.textsOnScreen(host).toString(), "Trips" in flow.textsOnScreen(host))
        // the folder's header (its up arrow) shows below the action bar, not under it
        flow.assertBelowActionBar(host, fragment.requireView().findViewById(R.id.folderBackArrow))
    }

    @Test
    fun sortByNameAndByDate() {
        val (host, fragment) = openList()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment).size == 2 })
        // options menu Sort > Date: the newest first; Sort > Name: alphabetically
        shadowOf(host).clickMenuItem(132)
        // Date sort puts Zocalo, 100 seconds newer, first; name sort puts Ajusco first.
        assertEquals(listOf("Zocalo", "Ajusco"), rows(fragment))
        shadowOf(host).clickMenuItem(131)
        assertEquals(listOf("Ajusco", "Zocalo"), rows(fragment))
    }

    @Test
    fun deleteFromSelectionRemovesTheWaypoint() {
        val (_, fragment) = openList()
        assertTrue(flow.waitFor { rows(fragment).size == 2 })
        val lv = fragment.listView
        val pos = rows(fragment).indexOf("Zocalo")
        // Clicking the row checks it and opens the action mode.
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, lv.adapter.getItemId(pos))
        flow.idle()
        // Read through reflection with access forced, as in RouteFoldersTest.
        val mode = BaseCheckListFragment::class.java.getDeclaredMethod("getActionMode")
            .apply { isAccessible = true }.invoke(fragment) as ActionMode
        // The mode's title counts the checked rows: one.
        assertEquals("1", mode.title.toString())
        // the action mode's delete item asks first; its positive button deletes
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.menu.findItem(200))
        flow.idle()
        // The delete item only raises this dialog; nothing is removed until its positive button is
        // pressed.
        val confirm = ShadowDialog.getLatestDialog()
        (confirm as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(rows(fragment).toString(), flow.waitFor { rows(fragment) == listOf("Ajusco") })
        // The store must hold no waypoint named Zocalo.
        assertFalse(repo.queryWayPoints("name=?", arrayOf("Zocalo")).isNotEmpty())
    }
}

/**
 * Collects every EditText under v depth-first, in child order; the New folder dialog's name field
 * is the first.
 */
private fun editTexts(v: android.view.View): List<EditText> = when (v) {
    is EditText -> listOf(v)
    is android.view.ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
    else -> emptyList()
}
