/*
 * Robolectric tests that bring the map screen to a simulated GPS fix, open the current-location
 * sheet on it and add a waypoint from there. A local geocoder stub answers the place-name lookup;
 * its base URL is passed in a system property that is set before each test and cleared after it.
 * mapWithLocation does the shared setup: it grants permission, enables GPS, starts locate-me,
 * centres the map and feeds in a fix, then waits until the waypoint location overlay has a
 * location. Each test then checks WayPointRepository by name: "Zócalo" when the geocoder answers,
 * "Current location" when it fails.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import app.bottomsheet.WayPointPeekFragment
import app.db.WayPointRepository
import app.route.FloatPoint
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.stubs.GeocoderServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The map's current-location sheet: a tap on the location marker opens it; "Add waypoint" stores the position. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListsFragmentTest {

    private val flow = StartFlow()
    /**
     * JUnit 4 creates a new instance of the class for each test method, so every test starts and
     * stops its own stub.
     */
    private val geocoder = GeocoderServerStub.start(0)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The property holds the stub's base URL while the test runs.
        System.setProperty("mapapp.geocoder.base", geocoder.baseUrl())
    }

    @After
    fun stop() {
        // The flow is stopped first and the stub second. The property is cleared last so that no
        // later test in this JVM sees the URL of a stopped stub.
        flow.stop()
        geocoder.stop()
        System.clearProperty("mapapp.geocoder.base")
    }

    /**
     * This is null until a sheet is shown under the "bottom_sheet_frag" tag.
     */
    private fun sheet(map: TileMapActivity) = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    /** The device shows where it is (locate-me) and gets a fix at the Zócalo; the map is centred there. */
    private fun mapWithLocation(): TileMapActivity {
        // The permission is granted before the map and its tracking service start, so locate-me
        // runs with fine location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val map = flow.openMap(waitForService = true)
        val service = map.getTrackingService()!!
        // startLocateMe is expected to return 0 once the permission and the GPS provider are in
        // place.
        assertEquals(0, service.startLocateMe())
        map.getMapView().moveMap(19.4326, -99.1332, 0f, 0f, false)
        // The fix is stamped with the current wall-clock time and elapsed-realtime nanos, so it
        // carries present timestamps.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 19.4326; longitude = -99.1332; accuracy = 8f; altitude = 2240.0
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // This returns only after the simulated fix has reached the map's waypoint location
        // overlay.
        assertTrue(flow.waitFor { map.orCreateMapoverlayManager.getWaypointLocationOverlay()?.location != null })
        return map
    }

    @Test
    fun tapOnTheLocationMarkerShowsThePositionAndAddWaypointStoresIt() {
        val map = mapWithLocation()
        // The tap is repeated inside waitFor only while no peek sheet is shown. A tap that lands
        // before the marker can react is retried instead of failing the test.
        assertTrue(flow.waitFor { if (sheet(map) !is WayPointPeekFragment) flow.tapAt(map, 19.4326, -99.1332); sheet(map) is WayPointPeekFragment })
        // Only the digits "19" and "99" are checked, so any coordinate format the sheet uses will
        // pass.
        assertTrue(flow.waitFor { flow.textsOnScreen(map).any { it.contains("19") && it.contains("99") } })
        // The first argument is the failure message: the whole list of on-screen texts.
        assertTrue(flow.textsOnScreen(map).toString(), flow.textsOnScreen(map).contains("GPS"))
        flow.screenshot(map, File("target/current-location-sheet.png"))
        // Add waypoint: the place name is looked up, then the waypoint dialog stores it
        val add = addWaypoint(map)
        // Only one waypoint may exist under the name from the stubbed lookup, which shows that the
        // dialog stored exactly one entry.
        val stored = WayPointRepository.getOrCreate(app).queryWayPoints("name=?", arrayOf("Zócalo"))
        assertEquals(1, stored.size)
        assertEquals(19.4326, stored[0].latitude, 1e-4)
        // The add-waypoint screen is expected to finish itself once the dialog's positive button
        // has stored the waypoint.
        assertTrue(add.isFinishing)
    }

    private fun addWaypoint(map: TileMapActivity): AddWaypointFromMapActivity {
        map.findViewById<View>(R.id.btnAddWP).performClick()
        // flow.follow is expected to hand back the AddWaypointFromMapActivity that the button
        // click started.
        val add = flow.follow(map, AddWaypointFromMapActivity::class.java)
        val dlg = add.supportFragmentManager.findFragmentByTag("add_wp") as DialogFragment
        (dlg.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This lets the work queued by the positive button run before the caller queries the
        // repository.
        flow.idle()
        return add
    }

    @Test
    fun withoutAnAnswerOfTheGeocoderTheWaypointKeepsTheNameCurrentLocation() {
        // The stub fails from the start, so the lookup never gets a name.
        geocoder.setFailing(true)
        val map = mapWithLocation()
        // The sheet is opened directly with the service's last fix, without any tap on the marker.
        map.getMapActionController().showCurrentLocationSheet(map.getTrackingService()!!.lastLocation!!)
        assertTrue(flow.waitFor { sheet(map) is WayPointPeekFragment })
        addWaypoint(map)
        // If the lookup gives no name, the waypoint keeps the "Current location" name.
        val stored = WayPointRepository.getOrCreate(app).queryWayPoints("name=?", arrayOf("Current location"))
        assertEquals(1, stored.size)
    }
}
