/*
 * Records tracks through the map screen under Robolectric, feeding fixes to the GPS provider of
 * the shadow LocationManager. device enables GPS, exempts the app from battery optimisation and
 * clears stored tracks before each test. grant gives the location permissions where a test needs
 * them, and walk posts fixes ten seconds apart on the looper's clock. Results are checked in three
 * places: the tracking service's state bits and distance, TrackDatabase, and the record menu
 * item's title, which recordItemTitle reads after rebuilding the menu.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.db.TrackDatabase
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.model.NamedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Recording a track as the user does it: map screen menu "Record track", a walk fed to the GPS provider of the
 * location manager, "Stop recording", the save dialog, then the track in tracks.db and in the track list.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordTrackTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use looks up the system service and the database instance anew.
     */
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val tracks get() = TrackDatabase.getOrCreate(app)

    @Before
    fun device() {
        // Enables the GPS provider so simulated fixes reach listeners, and exempts the app from
        // battery optimisation.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // the stores outlive a test; the free version records while fewer than 5 tracks are stored
        tracks.deleteTracks(tracks.queryTrackInfos(null, null, null).map { it.id }.toLongArray())
        tracks.deleteTrack(64558L)
    }

    @After
    fun stopServer() = flow.stop()

    /**
     * The permission test does not call this, because it checks that asking to record without the
     * permission makes a permission request.
     */
    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    private fun recordItemTitle(map: TileMapActivity): String {
        flow.idle()
        // The menu is rebuilt between two idles so the item's title reflects the service's current
        // state.
        map.invalidateOptionsMenu()
        flow.idle()
        return shadowOf(map).optionsMenu.findItem(R.string.menu_record_track).title.toString()
    }

    /**
     * The non-null assertion needs a bound tracking service, so callers open the map with
     * waitForService = true.
     */
    private fun state(map: TileMapActivity) = map.getTrackingService()!!.state

    /** A walk north along a street in Mexico City, one GPS fix every 10 s, about 111 m apart. */
    private fun walk(points: Int) {
        val t0 = System.currentTimeMillis()
        for (i in 0 until points) {
            // the service asks for a fix at most every second: the device's clock goes on 10 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            val loc = Location(LocationManager.GPS_PROVIDER).apply {
                // 0.001° of latitude is about 111 m. Six points therefore span 5 gaps, about 555
                // m, which is the distance the test expects.
                latitude = 19.4000 + i * 0.001
                longitude = -99.1500
                altitude = 2240.0 + i
                accuracy = 5f
                speed = 1.3f
                time = t0 + i * 10_000L
                // elapsedRealtimeNanos follows the shadow clock advanced above, so each fix is
                // newer than the one before.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(lm).simulateLocation(loc)
            flow.idle()
        }
    }

    @Test
    fun walkRecordedFromTheMapMenuIsSavedWithItsPointsAndLength() {
        grant()
        val map = flow.openMap(waitForService = true)
        assertEquals("Record track", recordItemTitle(map))

        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        assertTrue(flow.waitFor { state(map) and 2 != 0 })
        assertEquals("Stop recording", recordItemTitle(map))

        walk(6)
        assertTrue(tracks.hasRecordedPoints())
        assertEquals(555.0, map.getTrackingService()!!.trackDist, 5.0)
        // the map draws the live track
        assertTrue(map.orCreateMapoverlayManager.isOverlayActive(MapOverlayManager.OVERLAY_TYPES.LIVE_TRACK))
        // a picture of the map over the walk, with the live track
        map.setZoomLevel(16)
        // The centre at 19.4025 lies in the middle of the walk, between the first fix at 19.4000
        // and the last at 19.4050.
        map.getMapView().setMapCenter(com.miberen.mapapp.model.AGeoPoint(19.4025, -99.15))
        flow.showTiles(map)
        flow.screenshot(map, java.io.File("target/recording.png"))

        // stop: the save dialog asks for the name
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        // The save dialog is a DialogFragment tagged "dialog" that holds a framework AlertDialog.
        val dlg = (map.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        dlg.findViewById<EditText>(R.id.et_name).setText("Morning walk")
        dlg.findViewById<EditText>(R.id.actv_activity).setText("Walking")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        fun saved() = tracks.queryTrackInfos("name=?", arrayOf("Morning walk"), null).firstOrNull()
        assertTrue(flow.waitFor { saved() != null })
        val info = saved()!!
        assertEquals("Walking", info.activity)
        assertEquals(6, tracks.getPoints(info.id)!!.size)
        assertEquals(555.0, info.distance, 5.0)
        assertFalse(tracks.hasRecordedPoints())
        // The mask 386 includes bit 2, which was polled above; none of its bits may remain set
        // once the track is saved.
        assertEquals(0, state(map) and 386)
        assertEquals("Record track", recordItemTitle(map))

        // the saved track is shown on the map, and listed under map menu -> Tracks
        val shown = shadowOf(map).nextStartedActivity
        assertEquals(info.id, shown.getLongArrayExtra("trackIds")!!.single())
        shadowOf(map).clickMenuItem(R.string.menu_track_list)
        val list = flow.follow(map, TrackListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The list's adapter may still be null while it loads, hence the safe cast inside the
        // poll.
        assertTrue(flow.waitFor {
            (rv.adapter as SelectableListAdapter?)?.items?.any { (it as NamedItem).getName() == "Morning walk" } == true
        })
    }

    @Test
    fun stoppingWithNoPointsRecordedSavesNothing() {
        grant()
        val map = flow.openMap(waitForService = true)
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        assertTrue(flow.waitFor { state(map) and 2 != 0 })

        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        assertNull(map.supportFragmentManager.findFragmentByTag("dialog"))
        assertEquals("Track recording stopped", ShadowToast.getTextOfLatestToast())
        assertEquals(0, state(map) and 386)
        // saveRecordedTrack must return -1 when no recorded points are left, and the track count
        // confirms that nothing was written.
        assertEquals(-1L, tracks.saveRecordedTrack(com.miberen.mapapp.model.PointOfInterest("x", "", "")))
        assertEquals(0L, tracks.countTracks())
    }

    @Test
    fun recordingIsRefusedWithoutTheLocationPermission() {
        val map = flow.openMap(waitForService = true)
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        assertEquals(0, state(map) and 386)
        // Without the permission, the menu item asks for it instead of recording. The walk after
        // it must leave no recorded points.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(map).lastRequestedPermission.requestedPermissions)
        walk(2)
        assertFalse(tracks.hasRecordedPoints())
        assertEquals("Record track", recordItemTitle(map))
    }

    @Test
    fun pointsLeftUnsavedOpenTheUnsavedTrackScreenWhichSavesThem() {
        grant()
        // a recording that ended without a save (the app was stopped): its points are still in tracks.db
        for (i in 0 until 3) {
            val loc = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 19.5 + i * 0.001; longitude = -99.2; time = 1_700_000_000_000L + i * 10_000L
            }
            // The points are written straight into tracks.db before the map opens, so the record
            // menu finds them left over.
            tracks.addRecordedPoint(loc, 1f, 0f, null)
        }
        val map = flow.openMap(waitForService = true)
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        val unsaved = flow.follow(map, UnsavedTrackDataActivity::class.java)
        assertTrue(flow.waitFor { unsaved.findViewById<android.widget.TextView>(R.id.tv_distance).text.isNotBlank() })
        // The record menu opens this screen instead of starting a new recording, so bit 2 stays
        // clear.
        assertEquals(0, state(map) and 2)
        println("unsaved track screen: " + flow.textsOnScreen(unsaved))

        unsaved.findViewById<android.view.View>(R.id.bt_save).performClick()
        flow.idle()
        val dlg = (unsaved.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        // This dialog must offer no visible negative button. A missing button and a hidden one
        // both pass.
        assertNull(dlg.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == android.view.View.VISIBLE })
        dlg.findViewById<EditText>(R.id.et_name).setText("Recovered")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        fun saved() = tracks.queryTrackInfos("name=?", arrayOf("Recovered"), null).firstOrNull()
        assertTrue(flow.waitFor { saved() != null })
        assertEquals(3, tracks.getPoints(saved()!!.id)!!.size)
        // Three points 0.001° of latitude apart make two gaps of about 111 m, hence 222 m.
        assertEquals(222.0, saved()!!.distance, 3.0)
        assertFalse(tracks.hasRecordedPoints())
    }
}
