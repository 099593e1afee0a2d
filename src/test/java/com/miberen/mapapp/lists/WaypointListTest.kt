package com.miberen.mapapp.lists

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.db.WayPointRepository
import com.miberen.mapapp.R
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The waypoint list as the user reaches it: the map screen's menu, then its folders, selection and delete. */
@RunWith(RobolectricTestRunner::class)
class WaypointListTest {

    private val flow = StartFlow()
    /**
     * A getter, so the repository is fetched through getOrCreate again on each use.
     */
    private val store get() = WayPointRepository.getOrCreate(RuntimeEnvironment.getApplication())

    @After
    fun stopServer() = flow.stop()

    /**
     * Kept so the second test can hand the list's intent to the same map instance.
     */
    private var mapScreen: ActivityController<out Activity>? = null

    private fun openFromMap(): WaypointListActivity {
        val map = flow.openMap()
        // Taken right after openMap, while it still refers to the map's controller.
        mapScreen = flow.reached
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_list)
        return flow.follow(map, WaypointListActivity::class.java)
    }

    /** The names of the rows of the list (the stores outlive a test, so earlier tests' items may be there too). */
    private fun rows(list: WaypointListActivity): List<String> {
        flow.idle()
        // A null adapter means the list has not loaded yet, which gives no rows. An adapter of
        // another type makes the cast throw.
        val adapter = list.findViewById<RecyclerView>(R.id.recyclerView).adapter as SelectableListAdapter? ?: return emptyList()
        return adapter.items.map { (it as NamedItem).getName() }
    }

    /** The row of the item with this name, scrolled into view. */
    private fun row(list: WaypointListActivity, name: String): View {
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        val pos = rows(list).indexOf(name)
        // Scrolling, then a frame, binds the holder. Without a bound holder the !! below throws.
        rv.scrollToPosition(pos)
        flow.frame(list)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun shownDialog(list: WaypointListActivity): AlertDialog {
        flow.idle()
        // The cast throws if no DialogFragment is shown under the tag "dialog".
        return (list.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
    }

    private fun actionMode(list: WaypointListActivity): ActionMode? {
        flow.idle()
        // Named on AbstractWaypointListActivity because getDeclaredMethod does not see inherited
        // methods. A null result means no selection mode.
        return AbstractWaypointListActivity::class.java.getDeclaredMethod("getActionMode")
            .apply { isAccessible = true }.invoke(list) as ActionMode?
    }

    /**
     * The first EditText in a depth-first walk, or null if there is none.
     */
    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    @Test
    fun listFromTheMapMenuMakesAFolderMovesOpensItAndDeletesTheSelection() {
        store.insertWayPoint(WayPoint("Cerro Azul", 19.4, -99.1, 1000L))
        store.insertWayPoint(WayPoint("Laguna Verde", 19.1, -99.8, 2000L))
        val list = openFromMap()
        assertTrue(flow.waitFor { rows(list).containsAll(listOf("Cerro Azul", "Laguna Verde")) })

        // New folder: a blank name can't be taken, a name makes the folder
        shadowOf(list).clickMenuItem(129)
        val dlg = shownDialog(list)
        val name = editText(dlg.window!!.decorView)!!
        // A name of whitespace only counts as blank.
        name.setText("  ")
        assertFalse(dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        name.setText("Trips")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(flow.waitFor { "Trips" in rows(list) })

        // move "Laguna Verde" into the folder: select it, "Move to folder", pick the folder
        row(list, "Laguna Verde").performLongClick()
        actionMode(list)!!.menu.performIdentifierAction(3, 0)
        shadowOf(shownDialog(list).listView).performItemClick(1)
        assertTrue(flow.waitFor { "Laguna Verde" !in rows(list) })

        // open the folder, see its waypoint, back up to the top
        row(list, "Trips").performClick()
        assertTrue(flow.waitFor { rows(list) == listOf("Laguna Verde") })
        assertEquals("Trips", list.findViewById<TextView>(R.id.folderHeaderText).text)
        list.findViewById<View>(R.id.folderUp).performClick()
        assertTrue(flow.waitFor { "Trips" in rows(list) && "Cerro Azul" in rows(list) })

        // a selection tapped away again ends the selection mode: nothing left to delete
        row(list, "Cerro Azul").performLongClick()
        flow.idle()
        // A second tap on the only selected row clears the selection.
        row(list, "Cerro Azul").performClick()
        flow.idle()
        assertNull(actionMode(list))

        // long press selects, the selection mode's delete asks, yes deletes from waypoints.db
        row(list, "Cerro Azul").performLongClick()
        actionMode(list)!!.menu.performIdentifierAction(2, 0)
        shownDialog(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(flow.waitFor { "Cerro Azul" !in rows(list) })
        assertFalse(store.queryWayPoints("1=1", arrayOf()).any { it.getName() == "Cerro Azul" })
    }

    @Test
    fun selectedWaypointShowsOnTheMapCentredOnIt() {
        store.insertWayPoint(WayPoint("Nevado de Toluca", 19.108, -99.758, 3000L))
        val list = openFromMap()
        assertTrue(flow.waitFor { "Nevado de Toluca" in rows(list) })
        row(list, "Nevado de Toluca").performLongClick()
        actionMode(list)!!.menu.performIdentifierAction(1, 0)

        // the list hands the map its ids; the map (single top) shows them in the waypoint overlay
        val intent = shadowOf(list).nextStartedActivity
        val map = mapScreen!!.get() as TileMapActivity
        assertEquals(map.javaClass.name, intent.component!!.className)
        // The intent goes to the running map, as a single-top activity receives it, instead of
        // building a second map.
        mapScreen!!.newIntent(intent)
        val overlays = map.orCreateMapoverlayManager
        assertTrue(flow.waitFor { overlays.getWaypointOverlay()?.getWayPoints()?.any { it.getName() == "Nevado de Toluca" } == true })
        val centre = map.getMapView().getMapCenter()
        // The centre may be off by up to 0.01 degrees either way.
        assertEquals(19.108, centre.latitude, 0.01)
        assertEquals(-99.758, centre.longitude, 0.01)
    }
}
