/*
 * Reaches the waypoint details screen the way a user does and checks what each action changes in
 * the waypoint repository or on disk. openDetails stores a waypoint, opens the map and waits for
 * the waypoint list to hold it. It then taps the waypoint's row and returns the details activity
 * together with the stored id. dialog returns whichever AlertDialog the screen shows under the tag
 * "dialog". A fixed 360×720 dp screen and native graphics give rows and screenshots a stable
 * layout.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.db.WayPointRepository
import app.dialogs.EditWaypointDialog
import app.util.PhotoHelper
import app.util.SharedFileHelper
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The waypoint details screen as the user reaches it: map menu, waypoint list, a tap on the waypoint. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class WaypointDetailsTest {

    private val flow = StartFlow()
    /**
     * A getter, so each use asks getOrCreate for the repository of the current application.
     */
    private val store get() = WayPointRepository.getOrCreate(RuntimeEnvironment.getApplication())

    @After
    fun stopServer() = flow.stop()

    /** Robolectric gives each test new app folders, while FileProvider keeps the roots it read for the process. */
    @Before
    fun freshFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the system creates the manifest's providers
    }

    private fun openDetails(wp: WayPoint, stored: (Long) -> Unit = {}): Pair<WaypointDetailsActivity, Long> {
        // The optional callback receives the new id before any screen opens, so data such as a
        // photo can be attached first.
        val id = store.insertWayPoint(wp).also(stored)
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_list)
        val list = flow.follow(map, WaypointListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Adapter position of the waypoint by id, or -1 while the adapter is missing or the
        // waypoint is not loaded yet.
        fun pos() = (rv.adapter as SelectableListAdapter?)?.items?.indexOfFirst { (it as NamedItem).getId() == id } ?: -1
        assertTrue(flow.waitFor { pos() >= 0 })
        rv.scrollToPosition(pos())
        flow.frame(list)
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, hence the
        // scroll and frame just before.
        rv.findViewHolderForAdapterPosition(pos())!!.itemView.performClick()
        return flow.follow(list, WaypointDetailsActivity::class.java) to id
    }

    private fun dialog(act: WaypointDetailsActivity): AlertDialog {
        // Idling lets the fragment transaction that shows the dialog run first.
        flow.idle()
        // The cast fails the test if the tagged fragment is not a DialogFragment holding an
        // AlertDialog.
        return (act.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun tapOnAListedWaypointShowsItsDetails() {
        val (act, _) = openDetails(WayPoint("Pico de Orizaba", 19.0305, -97.2698, 5636.0, 1000L))
        assertEquals("Pico de Orizaba", act.findViewById<TextView>(R.id.tv_name).text.toString())
        val pos = act.findViewById<TextView>(R.id.tv_pos).text.toString()
        // 19.03 and 97.26 are the leading digits of 19.0305 and -97.2698, so formats that truncate
        // or keep more decimals pass.
        assertTrue(pos, pos.contains("19.03") && pos.contains("97.26"))
        // The map header must request tiles from the flow's tile server before the screenshot.
        assertTrue(flow.waitFor { flow.frame(act); flow.tiles.requestCount() > 0 })
        // Three polls that never succeed just draw frames so tiles can arrive, and their result is
        // ignored.
        flow.waitFor(3) { flow.frame(act); false }
        flow.screenshot(act, File("target/waypoint-details.png"))
    }

    @Test
    fun editButtonOpensTheDialogThatStoresNameAndDescription() {
        val (act, id) = openDetails(WayPoint("Cascada", 19.9, -98.9, 2000L))
        act.findViewById<TextView>(R.id.tv_name).performClick()
        val dlg = dialog(act)
        assertTrue(act.supportFragmentManager.findFragmentByTag("dialog") is EditWaypointDialog)
        // nothing changed yet: the dialog can't be saved
        assertFalse(dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dlg.findViewById<EditText>(R.id.wp_name_et).setText("Cascada de Tamul")
        // Entered with surrounding spaces, so the stored description must come back trimmed.
        dlg.findViewById<EditText>(R.id.wp_desc_et).setText("  Río Gallinas  ")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        // Read back from the repository, so the dialog must have written to storage and not only
        // to the screen.
        val stored = store.getWayPoint(id)!!
        assertEquals("Cascada de Tamul", stored.getName())
        assertEquals("Río Gallinas", stored.getDescription())
        // The details screen shows the new name asynchronously after the save.
        assertTrue(flow.waitFor { act.findViewById<TextView>(R.id.tv_name).text.toString() == "Cascada de Tamul" })
    }

    @Test
    fun deleteAsksFirstThenRemovesTheWaypoint() {
        val (act, id) = openDetails(WayPoint("Mirador", 20.1, -98.2, 3000L))
        // Menu item id 9 asks for confirmation first, and the negative button keeps the waypoint.
        shadowOf(act).clickMenuItem(9)
        dialog(act).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        flow.idle()
        assertNotNull(store.getWayPoint(id))
        shadowOf(act).clickMenuItem(9)
        dialog(act).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion completes asynchronously, and the details screen then finishes.
        assertTrue(flow.waitFor { store.getWayPoint(id) == null })
        assertTrue(act.isFinishing)
    }

    @Test
    fun shareWritesTheWaypointAndStartsAChooser() {
        val (act, _) = openDetails(WayPoint("Sotano de las Golondrinas", 21.599, -99.099, 4000L))
        // Menu item id 5 opens the export dialog used for sharing.
        shadowOf(act).clickMenuItem(5)
        val dlg = dialog(act)
        val formats = dlg.findViewById<RadioGroup>(R.id.rgExportFormat)
        (0 until formats.childCount).map { formats.getChildAt(it) as RadioButton }.first { it.text == "GPX" }.performClick()
        // The name given here becomes the file golondrinas.gpx in the shared folder.
        dlg.findViewById<EditText>(R.id.etExportName).setText("golondrinas")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        // The chooser starts only after the file is written, so the started intent is polled.
        assertTrue(flow.waitFor { started = shadowOf(act).nextStartedActivity; started != null })
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        val gpx = File(SharedFileHelper.getSharedDir(act), "golondrinas.gpx").readText()
        assertTrue(gpx, gpx.contains("Sotano de las Golondrinas") && gpx.contains("21.599"))
        assertNull(store.queryWayPoints("name=?", arrayOf("")).firstOrNull())
    }

    @Test
    fun exportSaveWritesTheWaypointToAFile() {
        val (act, _) = openDetails(WayPoint("Nevado de Colima", 19.563, -103.609, 4500L))
        // menu Export > Save
        flow.frame(act)
        // The toolbar menu exists only after a frame. Export is the item with a submenu, and Save
        // is found in it by title.
        val export = act.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.children.first { it.hasSubMenu() }.subMenu!!
        // Save uses the same export dialog but writes into the waypoints folder instead of
        // starting a chooser.
        assertTrue(export.performIdentifierAction(export.children.first { it.title == "Save" }.itemId, 0))
        val dlg = dialog(act)
        val formats = dlg.findViewById<RadioGroup>(R.id.rgExportFormat)
        (0 until formats.childCount).map { formats.getChildAt(it) as RadioButton }.first { it.text == "GPX" }.performClick()
        dlg.findViewById<EditText>(R.id.etExportName).setText("colima")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val gpx = File(AppHelper.getWaypointsDir(act), "colima.gpx")
        // The file is written in the background, so the test waits until it exists and is
        // non-empty.
        assertTrue(flow.waitFor { gpx.exists() && gpx.length() > 0 })
        assertTrue(gpx.readText().contains("Nevado de Colima"))
    }

    @Test
    fun storedPhotoShowsInTheHeaderOpensFullScreenAndCanBeRemoved() {
        val app = RuntimeEnvironment.getApplication()
        // The photo must lie in the app's photos folder, and its parent folders are made so the
        // stream can open.
        val photo = File(PhotoHelper.getPhotosDir(app), "cenote.png").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The photo is attached to the new id before the details open, so the header fragment
        // frag_photo shows it instead of the map.
        val (act, _) = openDetails(WayPoint("Cenote Ik Kil", 20.66, -88.55, 5000L)) { store.addPhoto(it, photo) }
        val header = act.supportFragmentManager.findFragmentByTag("frag_photo") as ViewPhotoFragment
        // A click on the header starts the full-screen viewer, whose title must be the waypoint
        // name.
        header.requireView().performClick()
        val viewer = shadowOf(act).nextStartedActivity
        assertEquals(ViewPhotoActivity::class.java.name, viewer.component!!.className)
        val shown = Robolectric.buildActivity(ViewPhotoActivity::class.java, viewer).setup().get()
        assertEquals("Cenote Ik Kil", shown.supportActionBar!!.title)

        // Remove photos (menu), confirmed: the header shows the map again
        shadowOf(act).clickMenuItem(7)
        // After menu item id 7 and its confirmation, the header must switch to the map fragment
        // frag_map.
        dialog(act).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        assertTrue(act.supportFragmentManager.findFragmentByTag("frag_map") != null)
    }
}
