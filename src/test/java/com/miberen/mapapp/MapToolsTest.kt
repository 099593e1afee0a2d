/*
 * Robolectric tests for the map screen's tools: pinch zoom, the add-waypoint action mode, saving
 * to PNG, printing and the first-start tutorial. touch builds MotionEvents from flat x/y pairs, so
 * one helper serves one-finger pans and two-finger pinches. Printing is captured by
 * PrintManagerHost, which shadows PrintManager.print and keeps the adapter in a static field. The
 * print test resets that field, waits for it to be filled, then calls the adapter's start, layout
 * and finish in turn, as the print framework would. openMap also runs flow.showTiles, so each test
 * starts from a map that shows its tiles.
 */
package com.miberen.mapapp

import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.model.AGeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The map screen's tools: pinch zoom, the coordinates of the centre, saving and printing the map. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MapToolsTest.PrintManagerHost::class])
class MapToolsTest {

    /** The print framework's host under Robolectric: keeps the document the app hands to the print manager. */
    @Implements(PrintManager::class)
    class PrintManagerHost {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            // The adapter is stored in the companion, so the test can reach it without a handle on
            // the shadow instance.
            printed = adapter
            // No PrintJob is created. The test drives the adapter itself.
            return null
        }

        companion object {
            /**
             * The value is static and outlives a single test, which is why printTheMap... sets it
             * to null before it clicks the menu item.
             */
            var printed: PrintDocumentAdapter? = null
        }
    }

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    private fun openMap(): TileMapActivity {
        // This returns the opened map after flow.showTiles has run on it.
        return flow.openMap().also { flow.showTiles(it) }
    }

    private fun touch(view: View, action: Int, vararg xy: Float) {
        // Integer division turns 4 floats into 2 pointers, and 2 floats into 1. An odd trailing
        // value is ignored.
        val n = xy.size / 2
        // Pointer ids follow the array index (0, 1, …), and every pointer is a finger.
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both "now". Meta state, button state, device id, edge
        // flags, source and flags are 0, and x/y precision is 1.
        val e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(e)
        // The event is recycled only after dispatch has returned.
        e.recycle()
    }

    @Test
    fun aPinchOnTheMapZoomsIn() {
        val map = openMap()
        val view = map.getMapView()
        // The level is read before any touch, so the check compares against the real starting
        // level.
        val before = view.getZoomLevel()
        val cx = view.width / 2f
        val cy = view.height / 2f
        // The first finger goes down 30 px to the left of the centre.
        touch(view, MotionEvent.ACTION_DOWN, cx - 30, cy)
        // Pointer index 1 is shifted into the action bits, marking the second finger going down.
        // The fingers start 60 px apart.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 30, cy, cx + 30, cy)
        // d runs 40, 50, …, 120, nine moves that spread the fingers symmetrically from 80 px to
        // 240 px apart.
        for (d in 40..120 step 10) touch(view, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy)
        // Pointer 1 is lifted while both positions are still given, then the last finger lifts
        // alone.
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 120, cy, cx + 120, cy)
        touch(view, MotionEvent.ACTION_UP, cx - 120, cy)
        flow.idle()
        // The spread grew from 60 px to 240 px, four times as wide, and the test expects exactly
        // two levels more.
        assertEquals(before + 2, view.getZoomLevel())
    }

    @Test
    fun theMenusAddWaypointModeShowsTheCentresCoordinatesAfterAPanAddsFromCoordinatesAndUsesThemAsPosition() {
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.add_waypoint)
        flow.idle()
        val view = map.getMapView()
        // The centre is taken after the mode is on and before the pan, as the reference point.
        val start = view.getMapCenter(AGeoPoint())
        val cx = view.width / 2f
        val cy = view.height / 2f
        touch(view, MotionEvent.ACTION_DOWN, cx, cy)
        // Eight moves carry the finger 80 px right and 80 px down, which pans the map.
        for (d in 10..80 step 10) touch(view, MotionEvent.ACTION_MOVE, cx + d, cy + d)
        touch(view, MotionEvent.ACTION_UP, cx + 80, cy + 80)
        val center = view.getMapCenter(AGeoPoint())
        // A tolerance of 1e-6 degrees means the pan must actually have shifted the longitude.
        assertNotEquals(start.longitude, center.longitude, 1e-6)
        // The formatter is built from the same default preferences the app reads, so the expected
        // string matches the shown format.
        val formatter = CoordinateFormatFactory.getFormatter(app, PreferenceManager.getDefaultSharedPreferences(app))
        val expected = formatter.formatCoordinates(center.latitude, center.longitude, ", ")
        // the coordinates are read four times a second
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(flow.textsOnScreen(map).toString(), expected in flow.textsOnScreen(map))
        // the mode's "Add from coordinates" opens the screen for typed coordinates
        val menu = map.getMapActionController().addWaypointActionMode!!.menu
        // The item is found by its title. first() throws if the action mode has no item with that
        // title.
        fun tap(title: String) = menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }.itemId, 0)
        tap("Add from coordinates")
        // This only checks that the coordinates screen was started from the map.
        flow.follow(map, AddWaypointFromCoordinatesActivity::class.java)
        // "Use as position": the position marker stands at the centre
        tap("Use as position")
        val marker = map.orCreateMapoverlayManager.getWaypointLocationOverlay()?.location
        // The marker must match the panned centre within 1e-9 degrees, not merely lie near it.
        assertEquals(center.latitude, marker!!.latitude, 1e-9)
        assertEquals(center.longitude, marker.longitude, 1e-9)
    }

    @Test
    fun theAddWaypointModeStaysOnWhenTheMapScreenIsRecreated() {
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.add_waypoint)
        flow.idle()
        assertNotEquals(null, map.getMapActionController().addWaypointActionMode)
        // recreate() on the controller kept in flow.reached yields a new TileMapActivity instance.
        // The mode must come back on that new instance.
        val recreated = flow.reached!!.recreate().get() as TileMapActivity
        flow.idle()
        assertNotEquals(null, recreated.getMapActionController().addWaypointActionMode)
    }

    @Test
    fun saveTheMapToAPngThenShowIt() {
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.menu_save_map)
        // The "dialog" fragment appears once the save is done. Only then is savedMapFile read.
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("dialog") != null })
        val file = map.savedMapFile!!
        // the PNG's header: the signature, then the IHDR chunk with width and height
        val head = java.io.DataInputStream(file.inputStream()).use { it.readNBytes(24) }
        // ByteBuffer reads big-endian by default, which is PNG's byte order. The width sits at
        // offset 16 and the height at offset 20.
        val png = java.nio.ByteBuffer.wrap(head)
        // The literal is a Long because it exceeds Int.MAX_VALUE. toInt() keeps the same 32 bits
        // for the comparison.
        assertEquals(0x89504E47.toInt(), png.getInt(0))
        // The saved image must be exactly the size of the map view.
        assertEquals(map.getMapView().width, png.getInt(16))
        assertEquals(map.getMapView().height, png.getInt(20))
        // action 323: show the image
        val dlg = (map.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        // List position 0 is the dialog's first entry. The click is expected to start a viewer.
        dlg.listView.performItemClick(null, 0, 0)
        val shown = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shown.action)
        assertEquals("image/png", shown.type)
    }

    @Test
    fun savingIntoAFolderThatCannotBeWrittenSaysWhy() {
        val map = openMap()
        // A plain file is used as the parent, so "map.png" cannot be created under it.
        val notAFolder = File(map.filesDir, "plain-file").apply { writeText("x") }
        map.saveMapToFile(File(notAFolder, "map.png"))
        assertTrue(flow.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        // A failed save gives a toast and no result dialog.
        assertEquals(null, map.supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun printTheMapHandsAOnePageJobToThePrintManager() {
        val map = openMap()
        // Cleared here so that an adapter left over from an earlier test cannot pass the wait
        // below.
        PrintManagerHost.printed = null
        shadowOf(map).clickMenuItem(R.string.menu_print_map)
        assertTrue(flow.waitFor { PrintManagerHost.printed != null })
        val adapter = PrintManagerHost.printed!!
        // A4 at 300 dpi, with no margins and in colour, stands in for a printer's attributes.
        val attrs = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build()
        var info: PrintDocumentInfo? = null
        // The calls follow the framework's order: onStart, then onLayout, then onFinish.
        adapter.onStart()
        // There are no old attributes (null). The callback keeps the info, so if layout never
        // finishes, info stays null and the !! below throws.
        adapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, Bundle())
        // The map is laid out as a single page.
        assertEquals(1, info!!.pageCount)
        // the PDF bytes come from PdfDocument's native part, which Robolectric lacks: the test reads the laid-out job
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_PHOTO, info!!.contentType)
        adapter.onFinish()
    }

    @Test
    fun theTutorialShowsOnTheFirstStartAndTapsLeadThroughItsHints() {
        val map = openMap()
        // On first start the tutorial fragment is expected to be present; !! throws if it is not.
        val tutorial = map.supportFragmentManager.findFragmentByTag("tutorial")!!
        val view = tutorial.requireView().findViewById<View>(R.id.tutorialView)
        assertEquals("Have fun!", tutorial.requireView().findViewById<TextView>(R.id.tutorialForward).text.toString())
        var taps = 0
        // Taps go on until the fragment is gone, with 20 taps as a cap so a tutorial that never
        // closes cannot loop forever.
        while (map.supportFragmentManager.findFragmentByTag("tutorial") != null && taps < 20) {
            // Only ACTION_UP is sent at (10, 10), and the tutorial view is expected to advance on
            // it.
            touch(view, MotionEvent.ACTION_UP, 10f, 10f)
            flow.idle()
            taps++
        }
        // the welcome, the map controls and the goodbye at least
        assertTrue("$taps", taps >= 3)
        assertEquals(null, map.supportFragmentManager.findFragmentByTag("tutorial"))
        // Once finished, the tutorial stores version 2 under "pres.tut.version"; the default of 0
        // means nothing was stored.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("pres.tut.version", 0))
    }
}
