/*
 * Drives the app under Robolectric from its first launch to the map screen, then checks the map's
 * own behaviour. The launch tests cover the licence page's shipped terms, that refusing the
 * licence keeps the map closed, and that OK on the low-memory warning leads on. On the map, the
 * tests check the default layer and its tiles, the zoom button, dragging, a restart that keeps the
 * place, and the layer picker. Each test works through the `flow` field, which launches screens,
 * waits on the main looper and records the tile requests its server answers in `flow.tiles`. Tests
 * note request counts before an action, so later checks read only the requests that action caused.
 */
package com.miberen.mapapp

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.layers.Mexico20k50kMapLayer
import com.miberen.mapapp.manager.DbLayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start of the app up to the map screen, and the map's own jobs: drag, zoom, keep its place. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own flow and its
     * own request log.
     */
    private val flow = StartFlow()

    /**
     * Runs after every test, whether it passed or failed, so one test's server does not remain for
     * the next.
     */
    @After
    fun stopServer() = flow.stop()

    private fun startToMap(): TileMapActivity {
        return flow.openMap()
    }

    @Test
    fun firstStartAcceptsLicenceAndShowsTheDefaultLayerWithTilesFromTheServer() {
        val map = startToMap()
        assertTrue(map is MexicoMapActivity)
        // The accepted licence is stored under "lic.accepted" in the default preferences; the
        // false default makes a missing key fail.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("lic.accepted", false))
        assertTrue(map.getMapView().getTiledMapLayer() is Mexico20k50kMapLayer)
        assertTrue(flow.showTiles(map))
        val zoom = map.getMapView().getZoomLevel()
        // Requests are "z/x/y" strings, so at zoom 5 each must start with "5/"; `all` is true on
        // an empty list, so the showTiles check above is what proves tiles were asked for.
        assertTrue(flow.tiles.requestedTiles().all { it.startsWith("$zoom/") })
    }

    @Test
    fun firstPageOfTheLicenceDialogLoadsTheShippedTerms() {
        val start = flow.launch().get()
        // The "lic" dialog holds its pages as child fragments; the visible page is the single
        // resumed one, and `single` fails if none or several are resumed.
        val page = start.supportFragmentManager.findFragmentByTag("lic")!!.childFragmentManager.fragments.single { it.isResumed }
        val url = shadowOf(page.requireView().findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl
        val html = start.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText()
        assertTrue(html, html.contains("Terms of use"))
    }

    @Test
    fun refusedLicenceNeverReachesTheMap() {
        val start = flow.launch().get()
        flow.pressLicenseButton(start, R.id.bt_close)
        // The condition never holds, so the wait runs to its limit and only gives a started
        // activity time to appear.
        flow.waitFor(2) { false }
        assertNull(shadowOf(start).nextStartedActivity)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("lic.accepted", false))
    }

    @Test
    fun okOnTheLowMemoryWarningGoesOnToTheMap() {
        val am = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java)
        // The shadowed ActivityManager reports low memory, which brings up the ConfirmDialog
        // tagged "dialog" after Accept.
        shadowOf(am).setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { lowMemory = true })
        val start = flow.launch().get()
        flow.pressLicenseButton(start, R.id.bt_accept)
        assertTrue(flow.waitFor { start.supportFragmentManager.findFragmentByTag("dialog") is app.dialogs.ConfirmDialog })
        val warning = (start.supportFragmentManager.findFragmentByTag("dialog") as app.dialogs.ConfirmDialog).dialog as android.app.AlertDialog
        warning.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        flow.idle()
        assertTrue(flow.follow(start, TileMapActivity::class.java) is MexicoMapActivity)
    }

    @Test
    fun zoomButtonAndDragMoveTheMapLoadNewTilesAndSurviveARestart() {
        val map = startToMap()
        val view = map.getMapView()
        flow.showTiles(map)
        val zoom = view.getZoomLevel()
        map.findViewById<View>(R.id.zoomIn).performClick()
        assertEquals(zoom + 1, view.getZoomLevel())
        // One more than the count so far (12 before the zoom gives 13) ties this check to a
        // request made after the zoom.
        assertTrue(flow.showTiles(map, flow.tiles.requestCount() + 1))
        assertTrue(flow.tiles.requestedTiles().any { it.startsWith("${zoom + 1}/") })

        val before = view.getMapCenter()
        drag(view, 300f, 0f)
        val after = view.getMapCenter()
        // Moving the content right brings what lies west into the centre, so the centre longitude
        // falls; dy is 0, so latitude must hold within 1e-6.
        assertTrue("dragging right shows what lies west", after.longitude < before.longitude)
        assertEquals(before.latitude, after.latitude, 1e-6)

        // Destroying the first map screen and building a fresh one checks that the zoom and centre
        // come back from what the first left, not from defaults.
        flow.reached!!.pause().stop().destroy()
        val restarted = Robolectric.buildActivity(MexicoMapActivity::class.java).setup().get()
        val center = restarted.getMapView().getMapCenter()
        assertEquals(zoom + 1, restarted.getMapView().getZoomLevel())
        assertEquals(after.longitude, center.longitude, 1e-5)
        // Differing from the pre-drag longitude means a reset to the starting centre fails even if
        // the restored zoom matches.
        assertNotEquals(before.longitude, center.longitude, 1e-5)
    }

    @Test
    fun layerPickerSwitchesTheBaseLayerAndItsTilesLoad() {
        val map = startToMap()
        flow.showTiles(map)
        map.findViewById<View>(R.id.layersButton).performClick()
        flow.idle()
        // The base-layer tab is matched by exact class, so a subclass of LayerListFragment in the
        // same picker is not taken.
        val picker = map.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        val tab = picker.childFragmentManager.fragments.first { it.javaClass == LayerListFragment::class.java } as LayerListFragment
        assertTrue(flow.waitFor { (tab.listView.expandableListAdapter?.groupCount ?: 0) > 0 })
        val adapter = tab.listView.expandableListAdapter
        val current = map.getMapView().getTiledMapLayer()!!.javaClass.name
        // Flattens the expandable list into (group, child) pairs: groups with 2 and 1 children
        // give (0,0), (0,1), (1,0).
        val listed = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { c -> g to c } }
        val names = listed.map { (g, c) -> (adapter.getChild(g, c) as DbLayerManager.LayerInfo).className }
        assertTrue("the base layers are listed", names.contains(current) && names.size > 1)
        val (g, c) = listed.first { (g, c) -> (adapter.getChild(g, c) as DbLayerManager.LayerInfo).className != current }
        val picked = adapter.getChild(g, c) as DbLayerManager.LayerInfo
        val served = flow.tiles.requestCount()
        // performItemClick needs the row's flat index, got by packing (g, c) and mapping it
        // through the list's expanded rows.
        tab.listView.performItemClick(adapter.getChildView(g, c, false, null, tab.listView),
            tab.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)

        assertEquals(picked.className, map.getMapView().getTiledMapLayer()!!.javaClass.name)
        assertTrue(flow.showTiles(map, served + 1))
        // Advancing the main looper by 400 ms runs work it has queued for that time, such as
        // closing the picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull("the picker closes", map.supportFragmentManager.findFragmentByTag("layerToggle"))
        assertEquals(picked.layerId, PreferenceManager.getDefaultSharedPreferences(map).getLong("map.layer.id", -1))
    }

    /**
     * Presses at a quarter of the width and half the height, then sends ten moves 20 ms apart,
     * each a tenth of the way (30 px steps for dx 300), and lifts at 220 ms on the end point.
     */
    private fun drag(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 4f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        flow.idle()
    }
}
