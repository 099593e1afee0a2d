/*
 * Stores GPX tracks through TrackDatabase's own import, then walks from the map menu through the
 * track list into the track details screen to check its statistics, elevation profile, preview
 * map, options dialog and the edit and trim screens. storeTrack has to run before openDetails,
 * because openDetails waits for the track's name to appear in the list. The class runs in
 * Robolectric's native graphics mode, so the screenshots and the chart bitmap written under
 * target/ hold drawn pixels. Two tests also build a screen directly for a track id that no stored
 * track is expected to have.
 */
package com.miberen.mapapp.lists

import android.net.Uri
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import app.db.TrackDatabase
import app.route.FloatPoint
import com.miberen.mapapp.FileShareHelper.ExportFormat
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.StartFlow
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.NamedItem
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

/** Track details as the user reaches them: map menu -> Tracks -> tap on a track. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackDetailsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    /** Stores a GPX track through the track database's own import; [ele] adds altitudes to its points. */
    private fun storeTrack(name: String, ele: Boolean) {
        // Four points on one meridian, 5 minutes apart (minutes 00, 05, 10, 15), give a duration
        // of 15m 0s; latitudes 19.300 to 19.318 span 0.018 degrees, about 2.0 km, shown as 1.99
        // km. Altitudes 2800, 2860, 2950, 2900 are written only when ele is true.
        val pts = listOf(19.300 to 2800, 19.305 to 2860, 19.310 to 2950, 19.318 to 2900).mapIndexed { i, (lat, alt) ->
            "<trkpt lat=\"$lat\" lon=\"-99.2\">" + (if (ele) "<ele>$alt</ele>" else "") +
                "<time>2024-03-02T08:${"%02d".format(i * 5)}:00Z</time></trkpt>"
        }.joinToString("")
        // The file is written into filesDir under the track's name and handed to the import as a
        // file Uri.
        val f = File(app.filesDir, "$name.gpx").apply {
            writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
                "<trk><name>$name</name><trkseg>$pts</trkseg></trk></gpx>")
        }
        // The import's result is only printed; the tests find the track later by its name in the
        // list.
        println("imported " + TrackDatabase.getOrCreate(app).importTrack(app, ExportFormat.GPX, Uri.fromFile(f), name, null, null)?.toList())
    }

    private fun openDetails(name: String): TrackDetailsFragmentActivity {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_track_list)
        val list = flow.follow(map, TrackListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Names from the SelectableListAdapter's items, empty while no adapter is set.
        fun rows() = (rv.adapter as SelectableListAdapter?)?.items?.map { (it as NamedItem).getName() }.orEmpty()
        assertTrue(rows().toString(), flow.waitFor { name in rows() })
        // A RecyclerView has a view holder only for a row that has been laid out, so the row is
        // scrolled to and a frame drawn before the lookup.
        rv.scrollToPosition(rows().indexOf(name))
        flow.frame(list)
        rv.findViewHolderForAdapterPosition(rows().indexOf(name))!!.itemView.performClick()
        // Tapping the row starts the details screen, which follow returns.
        return flow.follow(list, TrackDetailsFragmentActivity::class.java)
    }

    /**
     * The found view is taken as non-null, so an id absent from the layout throws.
     */
    private fun text(a: TrackDetailsFragmentActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun tappedTrackShowsItsStatisticsAndElevationProfile() {
        storeTrack("Ajusco climb", ele = true)
        val details = openDetails("Ajusco climb")
        val flipper = details.findViewById<ViewFlipper>(R.id.viewflipper_elev_profile)
        // Waits until both the name and the altitude range are filled before any statistic is
        // read.
        assertTrue(flow.waitFor { text(details, R.id.name) == "Ajusco climb" && text(details, R.id.altitude_min_max).isNotEmpty() })
        // Child 1 is the flipper page expected for a track with altitudes; the altitude-free test
        // expects child 2.
        assertEquals(1, flipper.displayedChild)
        assertEquals("4", text(details, R.id.number_of_points))
        assertEquals("1.99 km", text(details, R.id.distance))
        assertEquals("15m 0s", text(details, R.id.duration))
        // Minimum 2800; gain 150 = 60 (2800 to 2860) + 90 (2860 to 2950), with the 50 m descent to
        // 2900 not counted.
        assertTrue(text(details, R.id.altitude_min_max), text(details, R.id.altitude_min_max).contains("2800"))
        assertTrue(text(details, R.id.altitude_gain), text(details, R.id.altitude_gain).contains("150"))
        // A frame is drawn first so the printed texts and the screenshot reflect the laid-out
        // screen.
        flow.frame(details)
        println(flow.textsOnScreen(details))
        flow.screenshot(details, File("target/track-details.png"))
        // the elevation profile and the speed chart below the map, drawn on their own
        val charts = (details.findViewById<android.view.View>(R.id.viewflipper_elev_profile).parent as android.view.ViewGroup)
        // The bitmap takes the size of the flipper's parent, which holds both charts; createBitmap
        // throws on a zero width or height, so the frame above must have laid it out.
        val bmp = android.graphics.Bitmap.createBitmap(charts.width, charts.height, android.graphics.Bitmap.Config.ARGB_8888)
        charts.draw(android.graphics.Canvas(bmp))
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/track-details-profile.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun thePreviewMapZoomsToTheTrack() {
        storeTrack("Cerro loop", ele = false)
        val details = openDetails("Cerro loop")
        // Returns the first ScreenTileMapView2 met depth-first, or null.
        fun find(v: android.view.View): ScreenTileMapView2? = v as? ScreenTileMapView2
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val map = find(details.window.decorView)!!
        // A zoom level above 0 shows the preview has zoomed to the track.
        assertTrue(flow.waitFor { map.zoomLevel > 0 })
        flow.frame(details)
        flow.screenshot(details, File("target/track-details-preview.png"))
        // the track's ends lie in the view, far apart
        val (a, b) = listOf(19.300, 19.318).map { map.projectPoint(AGeoPoint(it, -99.2), FloatPoint()) }
        assertTrue(listOf(a, b).all { it.x in 0f..map.width.toFloat() && it.y in 0f..map.height.toFloat() })
        // The northern end, 19.318, lies higher, so a.y - b.y is positive; it must exceed an
        // eighth of the view height, so the track spans part of the preview rather than a dot.
        assertTrue("${a.y} ${b.y}", a.y - b.y > map.height / 8f)
    }

    @Test
    fun trackWithoutAltitudesHasNoProfileAndAMissingTrackShowsNothing() {
        storeTrack("Flat walk", ele = false)
        val details = openDetails("Flat walk")
        val flipper = details.findViewById<ViewFlipper>(R.id.viewflipper_elev_profile)
        // Without altitudes the flipper shows child 2 and the altitude range stays empty.
        assertTrue(flow.waitFor { text(details, R.id.name) == "Flat walk" && flipper.displayedChild == 2 })
        assertEquals("", text(details, R.id.altitude_min_max))

        // a track id that no longer exists: the screen stays empty instead of failing
        val gone = org.robolectric.Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java,
            android.content.Intent(app, TrackDetailsFragmentActivity::class.java).putExtra("trackId", 987654L)).setup().get()
        // Never true: it only gives the screen the allowance of 2 to try loading the unknown
        // track.
        flow.waitFor(2) { false }
        assertEquals("", text(gone, R.id.name))
    }

    @Test
    fun editFromTheDetailsMenuRenamesTheTrackAndAnUnknownTrackIsRefused() {
        storeTrack("River walk", ele = false)
        val details = openDetails("River walk")
        assertTrue(flow.waitFor { text(details, R.id.name) == "River walk" })
        // Menu item 3 on the details screen starts EditTrackActivity.
        shadowOf(details).clickMenuItem(3)
        val edit = flow.follow(details, com.miberen.mapapp.EditTrackActivity::class.java)
        assertEquals("River walk", edit.findViewById<TextView>(R.id.trackNameEdit).text.toString())
        edit.findViewById<TextView>(R.id.trackNameEdit).text = "River loop"
        edit.findViewById<TextView>(R.id.trackActivityEdit).text = "Hiking"
        flow.idle()
        // clickMenuItem returns true when the edit screen handled item 1609, after which the new
        // name and activity are in the store.
        assertTrue(shadowOf(edit).clickMenuItem(1609))
        val db = TrackDatabase.getOrCreate(app)
        // single fails unless exactly one track carries the new name.
        val info = db.queryTrackInfos("name=?", arrayOf("River loop"), null).single()
        assertEquals("Hiking", info.activity)
        assertTrue(edit.isFinishing)
        // trim: the details menu opens the trim screen over the map
        shadowOf(details).clickMenuItem(15)
        // Item 15 starts TrimTrackActivity, which is drawn and saved as an image.
        val trim = flow.follow(details, com.miberen.mapapp.jpc.TrimTrackActivity::class.java)
        flow.frame(trim)
        flow.screenshot(trim, File("target/trim-track.png"))

        val gone = org.robolectric.Robolectric.buildActivity(com.miberen.mapapp.EditTrackActivity::class.java,
            android.content.Intent(app, com.miberen.mapapp.EditTrackActivity::class.java).putExtra("trackId", 987654L)).setup().get()
        // For the unknown id the edit screen shows this toast and finishes itself during setup.
        assertEquals("Track not found", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(gone.isFinishing)
    }

    @Test
    fun tapOnTheNameOpensTheTrackOptionsDialogThatRenamesTheTrack() {
        storeTrack("Lake walk", ele = false)
        val details = openDetails("Lake walk")
        assertTrue(flow.waitFor { text(details, R.id.name) == "Lake walk" })
        (details.findViewById<TextView>(R.id.name).parent as android.view.View).performClick()
        flow.idle()
        // Collects every fragment, child fragments included, since the dialog need not sit in the
        // activity's top-level manager.
        fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        // There must be exactly one TrackOptionsDialog, and it must wrap a platform AlertDialog.
        val dlg = all(details.supportFragmentManager).filterIsInstance<app.dialogs.TrackOptionsDialog>().single().dialog as android.app.AlertDialog
        fun edits(v: android.view.View): List<android.widget.EditText> = (v as? android.widget.EditText)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()
        // Takes the first EditText as the name and the third as the activity, skipping the second;
        // fewer than three fields throw IndexOutOfBoundsException.
        val (name, _, activity) = edits(dlg.window!!.decorView)
        assertEquals("Lake walk", name.text.toString())
        name.setText("Lake loop")
        activity.setText("Running")
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        // OK updates the name on the details screen and the activity in the store.
        assertEquals("Lake loop", text(details, R.id.name))
        assertEquals("Running", TrackDatabase.getOrCreate(app).queryTrackInfos("name=?", arrayOf("Lake loop"), null).single().activity)
    }
}
