/*
 * Exercises, under Robolectric, settings pages reached from the map's options screen, and also the
 * restore screen. openOptions opens the options activity through the map menu, and page returns
 * the preference fragment currently in prefsContainer. tapRow scrolls a fragment's list and clicks
 * a visible row by its text, so each test walks the pages the way a user taps them. free clears
 * the premium flag before and after every test, and tests that need paid features call
 * StartFlow.buyPro first. Restore data goes through WayPointRepository and a zip built by
 * backupZip.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.settings.DataProtectionPrefsFragment
import app.settings.LocationPrefsFragment
import app.settings.MarkerPrefsFragment
import com.android.billingclient.api.Purchase
import com.miberen.location.ALMPreferenceActivity
import com.miberen.mapapp.backup.RestoreActivity
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity
import com.miberen.mapapp.ui.ColorPaletteView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The settings pages that came in last (location with the location module's page, markers, data protection, route
 * navigation style) and the View-based restore screen, each reached from the map screen's options screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrefsPagesTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use fetches the default shared preferences anew.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** The pro purchase a test reports is remembered (billing manager, AppHelper); each test starts free. */
    @Before
    @After
    fun free() {
        DefaultTileSource.reset()
        // Reflection sets AppHelper's private premiumUnlocked field to false. Running in both
        // @Before and @After keeps a purchase made in one test from leaking into the next.
        AppHelper::class.java.getDeclaredField("premiumUnlocked").apply { isAccessible = true }.setBoolean(AppHelper, false)
    }

    @After
    fun stop() = flow.stop()

    private fun openOptions(map: TileMapActivity = flow.openMap()): V11OptionsActivity {
        shadowOf(map).clickMenuItem(R.string.menu_settings)
        return flow.follow(map, V11OptionsActivity::class.java)
    }

    private fun page(act: FragmentActivity) = act.supportFragmentManager.findFragmentById(R.id.prefsContainer) as PreferenceFragmentCompat

    /**
     * Collects the texts of visible TextViews under v, depth-first. A hidden group hides all its
     * children, so the result follows what is on screen.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the row of the preference list of [pf] that shows [title] (scrolled to the preference [key] first). */
    private fun tapRow(act: Activity, title: String, key: String? = null, pf: PreferenceFragmentCompat = page(act as FragmentActivity)) {
        // The list holds child views only for rows on screen, so the preference is scrolled to
        // first. The activity is then framed twice before the children are read.
        key?.let { pf.scrollToPreference(it) }
        flow.frame(act)
        flow.frame(act)
        val list = pf.listView
        (0 until list.childCount).map { list.getChildAt(it) }.last { title in texts(it) }.performClick()
        flow.idle()
    }

    private fun reopenStores() {
        // Resets the waypoint, track and route stores together. The tests call it before the
        // waypoint file is copied and again after a restore.
        WayPointRepository.reset(); TrackDatabase.reset(); RouteDatabase.reset()
    }

    /**
     * The selection "1=1" matches every waypoint. Sorting the names lets the before/after
     * comparison ignore row order.
     */
    private fun waypointNames() = WayPointRepository.getOrCreate(app).queryWayPoints("1=1", arrayOf()).map { it.getName() }.sorted()

    /** A backup zip as the backup screen writes it: meta.inf and the waypoint database. */
    private fun backupZip(meta: String?): Uri {
        val zip = File(app.filesDir, "test.atlbackup")
        // With meta null no meta.inf entry is written, which restoreChecksItsInput relies on. When
        // waypoints.db does not exist, its entry gets 16 zero bytes instead.
        ZipOutputStream(zip.outputStream()).use { z ->
            meta?.let { z.putNextEntry(ZipEntry("meta.inf")); z.write(it.toByteArray()); z.closeEntry() }
            z.putNextEntry(ZipEntry("waypoints.db")); z.write(app.getDatabasePath("waypoints.db").takeIf { it.exists() }?.readBytes() ?: ByteArray(16)); z.closeEntry()
        }
        return Uri.fromFile(zip)
    }

    @Test
    fun restoreFromTheOptionsScreen() {
        StartFlow.buyPro()
        val wps = WayPointRepository.getOrCreate(app)
        wps.insertWayPoint(WayPoint("Cerro Ajusco", 19.21, -99.26, 1000L))
        wps.insertWayPoint(WayPoint("Nevado de Toluca", 19.10, -99.76, 2000L))
        reopenStores() // the database file holds all its rows
        // The JSON gives version_string 1.0 and version_code 3, which the screen must show as "1.0
        // (3)". Its count_waypoints of 2 must show as "2 waypoints".
        val uri = backupZip("""{"app_name":"Mexico Topo Maps","package":"p","version_string":"1.0","version_code":3,
            "timestamp":1700000000000,"db_waypoints_version":14,"count_waypoints":2,"count_tracks":0,"count_routes":0}""")
        val before = waypointNames()
        // Deleting every waypoint by id leaves the store empty, so only the restore can bring the
        // names back.
        wps.deleteWayPointsByIds(WayPointRepository.getOrCreate(app).queryWayPoints("1=1", arrayOf()).map { it.id }.toLongArray())
        assertEquals(emptyList<String>(), waypointNames())

        val options = openOptions()
        tapRow(options, "Restore", "prefs_restore")
        val restore = flow.follow(options, RestoreActivity::class.java)
        restore.findViewById<Button>(R.id.bt_select_file).performClick()
        val pick = shadowOf(restore).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the document picker with RESULT_OK and the zip's URI, as a user's file choice
        // would.
        shadowOf(restore).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(flow.waitFor { restore.findViewById<Button>(R.id.bt_restore).isEnabled })
        val shown = texts(restore.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Mexico Topo Maps", "1.0 (3)", "2 waypoints", "DB file not present.")))
        assertFalse(restore.findViewById<CheckBox>(R.id.cb_tracks).isEnabled)

        restore.findViewById<Button>(R.id.bt_restore).performClick()
        flow.idle()
        val confirm = restore.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (confirm.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The restore counts as finished once the "dialog" tag holds a fragment other than the
        // confirmation.
        assertTrue(flow.waitFor { (restore.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.let { it !== confirm } == true })
        // the app restarts after a restore (OK in the finished dialog); its stores open the restored files
        reopenStores()
        assertEquals(before, waypointNames())
    }

    @Test
    fun restoreChecksItsInput() {
        // the free version: no restore row, and the screen closes with a message
        val options = openOptions()
        assertNull(page(options).findPreference<androidx.preference.Preference>("prefs_restore"))
        // Started without an intent extra and in the free state, the screen must finish by itself
        // with a toast.
        val free = Robolectric.buildActivity(RestoreActivity::class.java).setup().get()
        assertTrue(flow.waitFor { free.isFinishing })
        assertEquals("n/a", ShadowToast.getTextOfLatestToast())

        // a zip without meta.inf shows nothing and offers no restore
        StartFlow.buyPro()
        val uri = backupZip(null)
        val restore = Robolectric.buildActivity(RestoreActivity::class.java, Intent().putExtra("backup_file_uri", uri)).setup().get()
        // The condition never holds, so this call just waits out the timeout while the screen
        // handles the zip.
        flow.waitFor(3) { false }
        assertFalse(restore.findViewById<Button>(R.id.bt_restore).isEnabled)
        assertEquals("", restore.findViewById<TextView>(R.id.tv_appname).text.toString())
    }

    @Test
    fun locationMarkerAndDataProtectionPages() {
        val options = openOptions()
        tapRow(options, "Location and recording", "prefs_location")
        val loc = page(options)
        assertTrue(loc is LocationPrefsFragment)
        flow.frame(options)
        val shown = flow.textsOnScreen(options)
        // the altitude reference and the location module's own page (added by the location source)
        assertTrue(shown.toString(), shown.containsAll(listOf("Altitudes", "Location provider settings", "Recording")))
        assertTrue(shown.any { it.startsWith("Android LocationManager") })
        tapRow(options, "Location provider settings", "ps_loc_provider_settings")
        val alm = flow.follow(options, ALMPreferenceActivity::class.java)
        flow.frame(alm)
        assertTrue(flow.textsOnScreen(alm).contains("Altitudes above mean sea level"))

        // Back returns from the sub-page to the options page, so the next tapRow finds the
        // top-level rows.
        options.onBackPressedDispatcher.onBackPressed(); flow.idle()
        tapRow(options, "Markers", "prefs_markers")
        assertTrue(page(options) is MarkerPrefsFragment)
        // the marker text size is taken out of the page, as the code does
        assertNull(page(options).findPreference<androidx.preference.Preference>("mrkr.textsize"))

        options.onBackPressedDispatcher.onBackPressed(); flow.idle()
        tapRow(options, "Data protection", "pkey_dataprotection")
        assertTrue(page(options) is DataProtectionPrefsFragment)
        assertTrue(flow.waitFor { page(options).findPreference<androidx.preference.Preference>("ps_cat_dataprotection_search")?.summary == "The search history holds 0 entries." })
        tapRow(options, "Search history", "ps_cat_dataprotection_search")
        // The search history row must start the delete-entries activity, which is checked by class
        // name only.
        assertEquals("com.miberen.mapapp.prefs.DeleteSearchHistoryEntriesActivity", shadowOf(options).nextStartedActivity.component!!.className)
    }

    @Test
    fun routeNavigationStyleColour() {
        val map = flow.openMap()
        val options = openOptions(map)
        tapRow(options, "Route navigation style", "prefs_route_nav_style")
        val style = flow.follow(options, V11RouteNavigationStylePreferenceActivity::class.java)
        // This screen keeps its preferences in a fragment under its own id, so tapRow is given
        // that fragment instead of using page().
        val stylePage = style.supportFragmentManager.findFragmentById(R.id.routeNavStylePrefsFragment) as PreferenceFragmentCompat
        flow.frame(style)
        tapRow(style, "Color", pf = stylePage)
        val picker = style.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        flow.frame(style)
        val palette = picker.dialog!!.findViewById<ColorPaletteView>(R.id.colorPalette)
        // The tap is sent as a single ACTION_UP event at the palette's centre, with no ACTION_DOWN
        // before it.
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, palette.width / 2f, palette.height / 2f, 0))
        flow.idle()
        // The default of 0 stands for an unwritten preference. A nonzero value found in the
        // palette array therefore shows that the tap was stored.
        val picked = prefs.getInt("pref_route_nav_style_color", 0)
        assertTrue(app.resources.getIntArray(R.array.colorPalette).contains(picked))
        assertNotEquals(0, picked)
    }
}
