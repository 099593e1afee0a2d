package com.miberen.mapapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.map.layers.CenterCoordinatesLayer
import app.settings.MainPrefsFragment
import app.settings.UnitsPrefsFragment
import app.util.UnitFormatter
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.ScaleBarLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.ColorPaletteView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The settings as the user reaches them: map screen menu "Settings", the options screen and its pages, the units
 * and coordinate format shown by the map screen, the track style page with its live map preview.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun reset() {
        flow.stop()
        // UnitFormatter.unitSystem keeps its value past this test; it is set back to 1 so the
        // imperial choice does not carry into later tests.
        UnitFormatter.unitSystem = 1
    }

    private fun openOptions(map: TileMapActivity): V11OptionsActivity {
        // The menu item is found by the string resource id it uses as its id.
        shadowOf(map).clickMenuItem(R.string.menu_settings)
        return flow.follow(map, V11OptionsActivity::class.java)
    }

    /**
     * The page is whatever fragment currently fills prefsContainer, so it changes after tapRow
     * opens a sub-page or back is pressed.
     */
    private fun page(act: FragmentActivity) = act.supportFragmentManager.findFragmentById(R.id.prefsContainer) as PreferenceFragmentCompat

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the row of the preference list that shows [title]. */
    private fun tapRow(act: Activity, title: String) {
        // Framing first lays out the list. Only rows attached to the list are searched, so a title
        // scrolled out of view is not found.
        flow.frame(act)
        val list = page(act as FragmentActivity).listView
        // If several rows show the title, the last one is tapped; if none does, this throws.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.last { title in texts(it) }
        row.performClick()
        flow.idle()
    }

    /** Picks the entry [entry] in the list dialog a list preference opened. */
    private fun pick(act: FragmentActivity, entry: Int) {
        // PreferenceFragmentCompat shows its list dialogs under this tag in its parent fragment
        // manager.
        val dlg = page(act).parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        val list = (dlg.dialog as AlertDialog).listView
        // The dialog's rows use their index as their id, so both arguments are [entry].
        list.performItemClick(null, entry, entry.toLong())
        flow.idle()
    }

    /** The texts the layer writes on the map. */
    private fun drawnTexts(layer: MapLayer, map: TileMapActivity): List<String> {
        val drawn = ArrayList<String>()
        // Only the drawText(String, x, y, Paint) overload is recorded; text drawn through other
        // overloads is not collected. The bitmap only gives the canvas a size.
        val canvas = object : Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn.add(text)
            }
        }
        // This canvas never reaches the screen; the call only collects the layer's strings.
        layer.onDraw(canvas, map.getMapView(), MapLayer.DrawTarget.values()[0], null)
        return drawn
    }

    private fun scaleBarText(map: TileMapActivity): String {
        flow.frame(map)
        val bar = map.getOverlayManager(0).getOverlay(MapOverlayManager.OVERLAY_TYPES.SCALEBAR) as ScaleBarLayer
        // Reads the private field "label" by reflection, so renaming that field breaks this
        // helper.
        return ScaleBarLayer::class.java.getDeclaredField("label").apply { isAccessible = true }.get(bar) as String
    }

    @Test
    fun optionsScreenFromTheMapMenu() {
        val map = flow.openMap()
        val options = openOptions(map)
        flow.frame(options)
        val shown = flow.textsOnScreen(options)
        // The cache folder entry shows the folder's path itself.
        assertTrue(shown.toString(), shown.containsAll(listOf("Map cache folder", AppHelper.getBaseCacheDir(app).absolutePath, "Units and formats", "Track style")))
        // the subscription, tablet and navigation entries are left out in the free version on a phone
        val main = page(options) as MainPrefsFragment
        assertTrue(listOf("prefs_subscription", "prefs_tablet", "ps_cat_navigation").all { main.findPreference<androidx.preference.Preference>(it) == null })

        // a page of it
        tapRow(options, "Units and formats")
        assertTrue(page(options) is UnitsPrefsFragment)
        assertTrue(flow.textsOnScreen(options).containsAll(listOf("Distance unit", "Metric (m, km)", "Coordinate format")))

        // appearance: on a phone with Android 15 the app follows the system's day/night theme, no theme choice
        options.onBackPressedDispatcher.onBackPressed()
        flow.idle()
        // The main page is current again after back, since tapRow searches only the current page.
        tapRow(options, "Appearance")
        assertTrue(page(options).findPreference<androidx.preference.Preference>("app_theme") == null)
        assertTrue("Show waypoint names on the map" in flow.textsOnScreen(options))
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())

        // the menu: system check is named by class name until its screen is in the build
        shadowOf(options).clickMenuItem(5)
        assertEquals("com.miberen.mapapp.SystemCheckActivity", shadowOf(options).nextStartedActivity.component!!.className)
    }

    @Test
    fun distanceUnitAndCoordinateFormatShowOnTheMap() {
        val map = flow.openMap()
        assertTrue(flow.showTiles(map))
        val metric = scaleBarText(map)
        // Metric labels end in "m", which covers both m and km.
        assertTrue(metric, metric.endsWith("m"))
        val coords = map.getOverlayManager(0).getOverlay(MapOverlayManager.OVERLAY_TYPES.CENTER_COORDS) as CenterCoordinatesLayer
        // The first text the layer draws is the centre coordinate in the format in force before
        // the change.
        val decimal = drawnTexts(coords, map).first()

        val options = openOptions(map)
        tapRow(options, "Units and formats")
        tapRow(options, "Distance unit")
        pick(options, 1) // Imperial
        // Entry 1 of the list stores the value "2".
        assertEquals("2", prefs.getString("cb_units_list", null))
        tapRow(options, "Coordinate format")
        pick(options, 2) // degrees, minutes, seconds
        assertEquals("pref_def_coords_latlon.dms", prefs.getString("pref_def_coord_format", null))
        // Finishing the options screen and idling brings the map screen back, which then shows the
        // new unit and format.
        options.finish()
        flow.idle()

        val imperial = scaleBarText(map)
        // Imperial scale labels use miles or feet depending on the zoom.
        assertTrue(imperial, imperial.endsWith("mi") || imperial.endsWith("ft"))
        val dms = drawnTexts(coords, map).first()
        assertNotEquals(decimal, dms)
        // Any of the three seconds marks counts, so the check does not depend on which one the
        // formatter uses.
        assertTrue(dms, "\"" in dms || "''" in dms || "″" in dms)
    }

    @Test
    fun trackColourWithLivePreview() {
        val map = flow.openMap()
        // Kept so the map screen can be paused while the options screen is on top.
        val mapScreen = flow.reached!!
        val options = openOptions(map)
        mapScreen.pause() // the map screen keeps its centre and zoom, which the preview starts from
        tapRow(options, "Track style")
        val style = flow.follow(options, V11TrackStylePreferenceActivity::class.java)
        val preview = style.getMapPreviewFragment().overlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.TRACK) as TrackLayer2
        // no track stored: the preview draws a sample track across the map
        assertTrue(flow.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); flow.frame(style); preview.selectedIdList != null })
        val stylePage = style.supportFragmentManager.findFragmentById(R.id.trackStylePrefsFragment) as PreferenceFragmentCompat
        // The colour before any choice; the preview must already draw the track in it.
        val before = MapOverlayManager.trackColor(prefs, app, 0)
        assertTrue(previewColumn(style).contains(before))

        // the colour row opens the palette; a tap on a colour picks it
        flow.frame(style)
        // The first visible row showing "Color" opens the palette dialog.
        val list = stylePage.listView
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Color" in texts(it) }.performClick()
        flow.idle()
        val picker = style.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        flow.frame(style)
        val palette = picker.dialog!!.findViewById<ColorPaletteView>(R.id.colorPalette)
        // A lone ACTION_UP at the palette's centre picks the colour there.
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, palette.width / 2f, palette.height / 2f, 0))
        flow.idle()

        // Reads 0 when no colour was stored.
        val picked = prefs.getInt("pref_track_style_color", 0)
        assertNotEquals(before, picked)
        assertTrue(app.resources.getIntArray(R.array.colorPalette).contains(picked))
        // the track overlays read the new colour: the map screen's and the preview's
        assertEquals(picked, MapOverlayManager.trackColor(prefs, app, 0))
        assertTrue("the preview draws the track in the new colour", previewColumn(style).contains(picked))
        val served = flow.tiles.requestCount()
        // Waits up to 10 for more than three further tile requests, then frames a few times so
        // tiles can arrive before the screenshot. The wait's result is not asserted.
        flow.waitFor(10) { flow.frame(style); flow.tiles.requestCount() > served + 3 }
        repeat(5) { Thread.sleep(50); flow.frame(style) }
        flow.screenshot(style, java.io.File("target/track-style.png"))
    }

    /** The colours of the middle column of the preview map, where the sample track crosses it. */
    private fun previewColumn(style: V11TrackStylePreferenceActivity): List<Int> {
        flow.frame(style)
        val mv = style.getMapPreviewFragment().mapView
        val bmp = Bitmap.createBitmap(mv.width, mv.height, Bitmap.Config.ARGB_8888)
        mv.draw(Canvas(bmp))
        // One pixel per row at x = width / 2, top to bottom.
        return (0 until mv.height).map { bmp.getPixel(mv.width / 2, it) }
    }

    @Test
    fun cacheFolderThatCannotBeWritten() {
        val options = openOptions(flow.openMap())
        shadowOf(options).clickMenuItem(4) // custom cache folder
        val browse = shadowOf(options).nextStartedActivity
        // The menu entry opens the folder picker with this action.
        assertEquals("de.miberen.tilemapview.util.PICK_FOLDER", browse.action)
        // a folder that cannot be written: the app says so and keeps its cache root
        val root = prefs.getString("sdcard.cache.root", null)
        // Never created, so it cannot be written.
        val bad = java.io.File(app.filesDir, "missing/maps")
        // Delivers the picker's answer as a file Uri, as if the user had chosen that folder.
        shadowOf(options).receiveResult(browse, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(bad)))
        flow.idle()
        assertTrue(options.supportFragmentManager.findFragmentByTag("dialog") is dialogs.ImportTaskFragment)
        assertEquals(root, prefs.getString("sdcard.cache.root", null))
        // a writable one is confirmed, stored, and a restart is offered
        val good = java.io.File(app.filesDir, "maps").apply { mkdirs() }
        shadowOf(options).receiveResult(browse, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(good)))
        flow.idle()
        val confirm = options.supportFragmentManager.findFragmentByTag("dlg") as DialogFragment
        (confirm.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        assertEquals(good.absolutePath, prefs.getString("sdcard.cache.root", null))
        // Looked up again: after the confirmation, the restart question is shown under the same
        // tag "dlg".
        val restart = options.supportFragmentManager.findFragmentByTag("dlg") as DialogFragment
        assertEquals("Restart now", (restart.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun thumbnailsAndReferenceSystemRules() {
        val options = openOptions(flow.openMap())
        // delete thumbnails, with none there and then with two
        shadowOf(options).clickMenuItem(8)
        // With no thumbnails the toast reports 0 rather than an error.
        assertEquals("0 thumbs deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val thumbs = java.io.File(app.cacheDir, "thumbs").apply { mkdirs() }
        listOf("a.png", "b.png").forEach { java.io.File(thumbs, it).writeText("x") }
        shadowOf(options).clickMenuItem(8)
        assertEquals("2 thumbs deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The files are deleted and the folder stays.
        assertEquals(0, thumbs.list()!!.size)

        // UTM goes with WGS 84 only: NAD27 is refused with a message
        tapRow(options, "Units and formats")
        tapRow(options, "Coordinate format")
        pick(options, 3) // UTM
        tapRow(options, "Reference system")
        pick(options, 1) // NAD27
        // The default lets this pass both when the key was never written and when it stays WGS 84.
        assertEquals("epsg:4326", prefs.getString("pref_def_coord_ref", "epsg:4326"))
        val msg = options.supportFragmentManager.findFragmentByTag("dlg") as DialogFragment
        // The screen's texts serve as the failure message, to show which dialog appeared.
        assertTrue(flow.textsOnScreen(msg.requireActivity()).toString(), msg.dialog!!.isShowing)
        msg.dismiss()
        // a reference system that is not lat/lon leaves no choice of lat/lon format
        tapRow(options, "Coordinate format")
        pick(options, 0) // decimal degrees
        tapRow(options, "Reference system")
        pick(options, 2) // British National Grid
        // British National Grid is accepted while decimal degrees is chosen.
        assertEquals("epsg:27700", prefs.getString("pref_def_coord_ref", null))
        val format = page(options).findPreference<androidx.preference.Preference>("pref_def_coord_format")!!
        // A grid reference system disables the lat/lon format choice and says why in the summary.
        assertTrue(!format.isEnabled && format.summary == "Not available for the chosen reference system")
    }
}
