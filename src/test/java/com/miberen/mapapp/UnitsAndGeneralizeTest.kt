/*
 * Checks the unit pickers of the map's measure mode and the Generalize screen reached from a
 * track's details, using only the UI. views walks the plain view tree to find action menus and
 * list views. nodes and texts walk the Compose semantics tree to read and click the Generalize
 * screen. The first test taps three points and reads the measure title after each unit change. The
 * second imports a GPX track into the track database, opens it from the track list and counts the
 * points kept at the largest tolerance.
 */
package com.miberen.mapapp

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.appcompat.widget.ActionMenuView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.db.TrackDatabase
import com.miberen.mapapp.jpc.GeneralizeTrackActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.NamedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The measure mode's unit pickers (app/util/TrackDialogs) and the track details' Generalize screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnitsAndGeneralizeTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    /**
     * Depth-first pre-order list of a view and all its descendants: a layout A holding B and C
     * gives [A, B, C], and a non-ViewGroup gives only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Presses an item of the measure action mode's menu, then picks [child] of [group] in the unit dialog. */
    private fun pickUnit(map: TileMapActivity, item: Int, group: Int, child: Int) {
        // The measure items live in the action mode's ActionMenuView, not the options menu, so the
        // test picks the menu view that contains the item id.
        val menu = views(map.window.decorView).filterIsInstance<ActionMenuView>().first { it.menu.findItem(item) != null }.menu
        // performIdentifierAction returns whether the item was found and run, so a missing item
        // fails here.
        assertTrue(menu.performIdentifierAction(item, 0))
        flow.idle()
        // The most recently added DialogFragment is taken as the unit dialog that just opened.
        val dlg = map.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        val lv = views(dlg.dialog!!.window!!.decorView).filterIsInstance<ExpandableListView>().single()
        // Turns the group/child pair into the flat row index that the expandable list uses for
        // clicks.
        val pos = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        // Runs the list's item click listener as a tap on that row would, which selects the unit.
        lv.performItemClick(lv, pos, lv.getItemIdAtPosition(pos))
        flow.idle()
    }

    @Test
    fun measureUnitPickersShowTheLengthInFeetAndTheAreaInHectares() {
        val map = flow.openMap()
        // Zoom and centre fix where the following geographic taps land on screen.
        map.getMapView().setZoomLevel(14)
        map.getMapView().setMapCenter(AGeoPoint(19.43, -99.13))
        shadowOf(map).clickMenuItem(R.string.menu_measure)
        flow.idle()
        // measureCallback is set only once the measure item has run, and its points list counts
        // the taps.
        val mode = map.getMapActionController().measureCallback!!
        flow.tapAt(map, 19.42, -99.14)
        flow.tapAt(map, 19.42, -99.12)
        flow.tapAt(map, 19.44, -99.12)
        assertEquals(3, mode.points.size)
        val title = { flow.textsOnScreen(map) }
        // The path 19.42,-99.14 to 19.42,-99.12 to 19.44,-99.12 is about 2.10 km plus 2.22 km, so
        // the automatic unit shows km.
        assertTrue(title().toString(), title().any { it.endsWith("km") })
        // Length unit -> Imperial -> feet (group 2, second unit)
        pickUnit(map, R.string.measure_length_unit, 2, 1)
        assertTrue(title().toString(), title().any { it.endsWith("ft") })
        // as an area, Area unit -> Metric -> hectares (group 1, third unit)
        views(map.window.decorView).filterIsInstance<ActionMenuView>().first().menu.performIdentifierAction(R.string.measure_type, 0)
        flow.idle()
        pickUnit(map, R.string.measure_area_unit, 1, 2)
        // The triangle's area is about 0.5 × 2.10 km × 2.22 km ≈ 2.3 km², roughly 233 ha.
        assertTrue(title().toString(), title().any { it.endsWith("ha") })
        // Automatic again: back to kilometres
        pickUnit(map, R.string.measure_length_unit, 0, 0)
        assertTrue(title().toString(), title().any { it.startsWith(map.getString(R.string.measure_perimeter)) && it.endsWith("km") })
    }

    private fun nodes(root: View): List<SemanticsNode> {
        // Compose content is found through the view implementing ViewRootForTest. With none in the
        // tree there are no nodes.
        val owner = views(root).firstNotNullOfOrNull { it as? ViewRootForTest } ?: return emptyList()
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        // The unmerged tree keeps each text and click action on its own node, which the click
        // search below relies on.
        walk(owner.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * Every Text value of every node, in tree order. Nodes without text add nothing.
     */
    private fun texts(a: Activity) = nodes(a.window.decorView).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun generalizeFromTheTrackDetailsDropsThePointsOfAStraightTrack() {
        // 21 points on a nearly straight line (about 1 m off it), 55 m apart
        val pts = (0..20).joinToString("") { i ->
            "<trkpt lat=\"${19.3 + i * 0.0005}\" lon=\"${-99.2 + (if (i % 2 == 0) 0.00001 else -0.00001)}\"><time>2024-03-02T08:${"%02d".format(i)}:00Z</time></trkpt>"
        }
        // The GPX 1.1 document has one segment holding the 21 points and goes into the app's files
        // folder so it can be imported by file URI.
        val f = File(app.filesDir, "straight.gpx").apply {
            writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
                "<trk><name>Straight</name><trkseg>$pts</trkseg></trk></gpx>")
        }
        // Importing straight into the track database puts the track in the list without driving
        // the import screens.
        TrackDatabase.getOrCreate(app).importTrack(app, FileShareHelper.ExportFormat.GPX, Uri.fromFile(f), "Straight", null, null)
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_track_list)
        val list = flow.follow(map, TrackListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Names held by the list adapter, or an empty list while no adapter is set.
        fun rows() = (rv.adapter as SelectableListAdapter?)?.items?.map { (it as NamedItem).getName() }.orEmpty()
        assertTrue(flow.waitFor { "Straight" in rows() })
        // Only a laid-out row has a view holder, so the list scrolls to the row and draws a frame
        // before the click.
        rv.scrollToPosition(rows().indexOf("Straight"))
        flow.frame(list)
        rv.findViewHolderForAdapterPosition(rows().indexOf("Straight"))!!.itemView.performClick()
        val details = flow.follow(list, TrackDetailsFragmentActivity::class.java)
        assertTrue(flow.waitFor { details.findViewById<android.widget.TextView>(R.id.name).text == "Straight" })
        // Menu item id 31 of the details screen leads to Generalize. clickMenuItem returns whether
        // an item with that id was found.
        assertTrue(shadowOf(details).clickMenuItem(31))
        val gen = flow.follow(details, GeneralizeTrackActivity::class.java)
        // The state is computed asynchronously, so frames are drawn between polls to let Compose
        // recompose.
        assertTrue(flow.waitFor { flow.frame(gen); gen.viewModel.state.value != null })
        assertEquals(21, gen.viewModel.stats.value!!.pointCount())
        assertTrue(texts(gen).toString(), texts(gen).contains("21 points, shown: 21"))
        // the largest tolerance: the straight track keeps its two ends
        nodes(gen.window.decorView).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.children.any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "7.5m" } } ||
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "7.5m" } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The click above runs the last node that has a click action and carries the text 7.5m
        // itself or in a child. Because && binds tighter than ||, both branches need the click
        // action. With every point about 1 m off the line, this leaves the two ends.
        assertTrue(flow.waitFor { flow.frame(gen); gen.viewModel.state.value!!.first.generalizedPoints.size == 2 })
        // The summary text follows the state, so it is awaited separately.
        assertTrue(flow.waitFor { flow.frame(gen); texts(gen).contains("21 points, shown: 2") })
        println(texts(gen))
        flow.screenshot(gen, File("target/generalize-track.png"))

        // no track given: the screen says so and closes
        val none = Robolectric.buildActivity(GeneralizeTrackActivity::class.java).setup().get()
        // Built without a track in its intent, the screen toasts the no-track message and finishes
        // during setup.
        assertEquals(app.getString(R.string.generalize_no_track), ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)
    }
}
