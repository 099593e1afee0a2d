/*
 * Before each test, this enables GPS, grants fine and background location, exempts the app from
 * battery optimisation, and empties the waypoint store. stop() saves active waypoints, and walk()
 * feeds simulated fixes with ten seconds of looper time between them. recordFromMenu opens the map
 * with its tracking service bound and starts recording from the menu. The Compose dialogs are read
 * and tapped through their semantics tree by nodes, labels, texts and click. The tests cover the
 * used-stops dialog, stopping on return, dropping a switched-off stop, and the ten-stop limit.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.jpc.ui.DisableStopLocationsDialogFragment
import app.jpc.ui.UsedStopLocationsDialogFragment
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Stop locations (waypoints marked "stop here"): the recording started from the map menu lists those it uses, stops
 * when it comes back to one it has left, drops those switched off; the waypoint details offer to switch some off once
 * ten are on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the dialogs' lists show several rows
class StopLocationsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both lm and store are getters, so each use fetches the service or repository again rather
     * than holding one.
     */
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val store get() = WayPointRepository.getOrCreate(app)

    @Before
    fun setUp() {
        // All of this is set before any activity starts, so the map and the tracking service it
        // binds find GPS enabled and the permissions granted.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        TrackDatabase.getOrCreate(app).deleteTrack(64558L) // the stores outlive a test: no unsaved recording
        // The selection "1=1" matches every row, so all stored waypoints are deleted, including
        // any left over from an earlier test.
        store.queryWayPoints("1=1", arrayOf()).forEach { store.deleteWayPoint(it.getId()) }
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() = flow.stop()

    /**
     * Saves a waypoint at this latitude on longitude -99.15. It then marks it active and stores
     * that through updateAutostop, which makes it count as a stop location. Returns the id from
     * the insert.
     */
    private fun stop(name: String, lat: Double): Long {
        val wp = WayPoint(name, lat, -99.15, 1000L)
        val id = store.insertWayPoint(wp)
        wp.setActive(true)
        store.updateAutostop(wp)
        return id
    }

    /** Feeds fixes at these latitudes (longitude -99.15), ten seconds apart. */
    private fun walk(vararg lats: Double) {
        for (lat in lats) {
            // The clock advances before each fix, so consecutive fixes lie ten seconds apart, and
            // the first also comes ten seconds after whatever ran before it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = -99.15; accuracy = 5f; speed = 1f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            flow.idle()
        }
    }

    /**
     * Five 20 ms steps of looper time let Compose recompose and lay out the dialog before it is
     * read.
     */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Finds the first ViewRootForTest under root, depth first, and collects its unmerged semantics
     * nodes in preorder. If there is no Compose view, the list is empty.
     */
    private fun nodes(root: View): List<SemanticsNode> {
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        compose(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * A node's labels include those of all its descendants, so a clickable row matches the text of
     * a child inside it.
     */
    private fun labels(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { labels(it) }

    private fun texts(root: View) = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(root: View, label: String, first: Boolean = false) {
        // A row and a button inside it can both match, and nodes are in preorder. So first takes
        // the earliest match in the tree and last takes the latest.
        val clickable = nodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && labels(it).any { l -> l.startsWith(label) } }
        (if (first) clickable.first() else clickable.last()).config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    private fun recordFromMenu(): Pair<TileMapActivity, TrackingService.TrackingBinder> {
        // waitForService makes openMap wait until the map holds the tracking binder, which the
        // non-null lookup below relies on.
        val map = flow.openMap(waitForService = true)
        val service = map.getTrackingService()!!
        // One fix at 19.4 before recording gives the service a position. That is why a stop saved
        // at 19.4 shows "0 m" in the dialog.
        walk(19.4)
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        // The tests read the 2 bit of state as the recording flag, and this waits until it is set.
        assertTrue(flow.waitFor { service.state and 2 != 0 })
        return map to service
    }

    private fun usedStopsDialog(map: TileMapActivity): View {
        // frames() runs before the window is returned, so the dialog's Compose content is laid out
        // when texts or click read it.
        val dlg = map.supportFragmentManager.findFragmentByTag("stopLocsDlg") as UsedStopLocationsDialogFragment
        frames()
        return dlg.dialog!!.window!!.decorView
    }

    @Test
    fun recordingStopsWhenItComesBackToAStopLocation() {
        stop("Home", 19.4)
        val (map, service) = recordFromMenu()
        val root = usedStopsDialog(map)
        val shown = texts(root)
        println("used stops dialog: $shown")
        assertTrue(shown.toString(), "Home" in shown && "0 m" in shown)
        click(root, "Apply")
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("stopLocsDlg") == null })
        assertEquals(listOf("Home"), service.stopLocations.map { it.name })
        // out (about 220 m) and back home: the recording stops there, its points stay to be saved
        walk(19.401, 19.402, 19.4001)
        // The 2 bit is clear after the return fix at 19.4001, so the recording has ended.
        assertEquals(0, service.state and 2)
        assertTrue(TrackDatabase.getOrCreate(app).hasRecordedPoints())
    }

    @Test
    fun usedStopsDialogShowsHowFarEachStopIs() {
        stop("Market", 19.4038)
        val (map, _) = recordFromMenu()
        val shown = texts(usedStopsDialog(map))
        // Market lies 0.0038° of latitude north of the 19.4 fix. At roughly 110.7 km per degree
        // that is about 421 m.
        assertTrue(shown.toString(), "Market" in shown && "421 m" in shown)
    }

    @Test
    fun stopLocationSwitchedOffInTheDialogDoesNotStopTheRecording() {
        stop("Home", 19.4)
        stop("Office", 19.402)
        val (map, service) = recordFromMenu()
        val root = usedStopsDialog(map)
        click(root, "Office") // the row's tap switches it off, and the countdown stops
        // Eleven seconds of looper time pass. With the countdown stopped, nothing is applied on
        // its own, so both stops stay in the service until Apply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        flow.idle()
        assertEquals(2, service.stopLocations.size)
        click(root, "Apply")
        assertEquals(listOf("Home"), service.stopLocations.map { it.name })
        // reaching the Office (left at the start) does not stop the recording
        walk(19.401, 19.402, 19.403)
        // The 2 bit is still set after the fix at the Office's latitude, so the recording goes on.
        assertTrue(service.state and 2 != 0)
    }

    @Test
    fun tenStopLocationsOnOfferToSwitchOneOffFromTheWaypointDetails() {
        // Ten active stops lie at latitudes 19.31 to 19.40, which fills the limit the details
        // screen checks.
        val ids = (1..10).map { stop("Stop $it", 19.3 + it * 0.01) }
        // Market is saved without setActive, so it is not a stop location and the switch below
        // asks to add an eleventh.
        val wpId = store.insertWayPoint(WayPoint("Market", 19.45, -99.1, 1000L))
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_waypoint_list)
        val list = flow.follow(map, WaypointListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Returns the index of the Market waypoint in the adapter's items, or -1 when the adapter
        // is not set yet or the item is not listed.
        fun pos() = (rv.adapter as SelectableListAdapter?)?.items?.indexOfFirst { (it as NamedItem).getId() == wpId } ?: -1
        assertTrue(flow.waitFor { pos() >= 0 })
        // Scrolling and drawing a frame lay out that row, because findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        rv.scrollToPosition(pos())
        flow.frame(list)
        rv.findViewHolderForAdapterPosition(pos())!!.itemView.performClick()
        val details = flow.follow(list, WaypointDetailsActivity::class.java)
        // an eleventh stop location is refused: the dialog lists the ten that are on
        details.findViewById<SwitchCompat>(R.id.sw_loc).isChecked = true
        flow.idle()
        // The count stays at ten, so turning the switch on did not add Market as a stop.
        assertEquals(10L, store.countAutostopWayPoints())
        val dlg = details.supportFragmentManager.fragments.filterIsInstance<DisableStopLocationsDialogFragment>().single()
        val root = dlg.dialog!!.window!!.decorView
        // Each poll draws frames first, so the condition sees the recomposed dialog once its rows
        // arrive.
        assertTrue(flow.waitFor { frames(); "Stop 1" in texts(root) })
        val shown = texts(root)
        println("disable stops dialog: $shown")
        assertTrue(shown.toString(), "At most 10 stop locations can be active." in shown)
        // the first Remove switches "Stop 1" off in waypoints.db
        click(root, "Remove", first = true)
        // The store is polled rather than read once, because the switch-off may be written after
        // the tap returns.
        assertTrue(flow.waitFor { store.countAutostopWayPoints() == 9L })
        assertFalse(store.getWayPoint(ids[0])!!.isActive())
        assertTrue(flow.waitFor { frames(); "Stop 1" !in texts(root) })
    }
}
