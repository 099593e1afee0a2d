/*
 * Drives a track recording from the map screen's menu under Robolectric and reads back the on-map
 * data fields and the tracking service's figures. openMap enables GPS and grants location
 * permissions, recordWith starts recording and feeds fixes through walk, and stopAndDiscard ends
 * it through the save dialog. Each field test reads a label-to-value map that recordWith builds
 * from the container's TextValueView children. The tests read bit value 2 of the service's state
 * as "recording", and the battery prompt test leaves out the battery optimisation exemption so
 * that the prompt appears.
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
import android.view.View
import android.widget.TextView
import com.miberen.mapapp.views.TextValueView
import android.os.SystemClock
import androidx.fragment.app.DialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The on-map data fields while a track is recorded from the map screen, and the battery prompt's Proceed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DatafieldsTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read each time it is used, so the shadow always wraps the application's current
     * LocationManager.
     */
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @After
    fun stopServer() = flow.stop()

    private fun openMap(): TileMapActivity {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Deleting tracks.db means each test starts with no stored tracks.
        app.deleteDatabase("tracks.db")
        return flow.openMap(waitForService = true)
    }

    /**
     * Each fix first advances the main looper by 10 s and then reports a point 0.001° of latitude
     * further north. Speed rises 1, 2, 3, 4 m/s, and the fix time steps 10 000 ms from t0. Four
     * points therefore span 30 s of fix time across three 111 m steps.
     */
    private fun walk(points: Int) {
        val t0 = System.currentTimeMillis()
        for (i in 0 until points) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 19.4 + i * 0.001; longitude = -99.15; altitude = 2240.0; accuracy = 5f
                speed = 1f + i; time = t0 + i * 10_000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            flow.idle()
        }
    }

    /**
     * Choosing the record item while a recording runs opens the save dialog. Its negative button
     * is the discard choice, and the wait confirms that the recording bit cleared.
     */
    private fun stopAndDiscard(map: TileMapActivity) {
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        ((map.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(flow.waitFor { map.getTrackingService()!!.state and 2 == 0 })
        flow.idle()
    }

    /** Records a walk of four fixes from the map menu, the user's field choice for the recording set (portrait) being [fields]: the fields shown, label to value. */
    private fun recordWith(fields: String): Pair<TileMapActivity, Map<String, String>> {
        app.getSharedPreferences("omDfRc_port", Context.MODE_PRIVATE).edit().putString("tm_fields", fields).commit()
        // With the app exempt from battery optimisation, the record menu item starts recording
        // directly, with no battery prompt.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val map = openMap()
        // The data field container only exists while a recording runs.
        assertNull(map.findViewById<View>(R.id.on_map_datafields))
        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        assertTrue(flow.waitFor { map.getTrackingService()!!.state and 2 != 0 })
        walk(4)
        // One more second after the 40 s of walk gives the elapsed time of 00:41 asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val container = map.findViewById<OnMapDatafieldContainer>(R.id.on_map_datafields)
        // The keys keep the order of the container's children, so the tests can compare them with
        // the order of the ids in the preference string.
        val shown = (0 until container.childCount).map { container.getChildAt(it) as TextValueView }
            .associate { it.labelView.text.toString() to (it.valueView as TextView).text.toString() }
        println("data fields: $shown")
        return map to shown
    }

    @Test
    fun recordingShowsSpeedDistanceAndTimeFields() {
        // speed, track length, elapsed time
        val (map, shown) = recordWith("1;24;10")
        // The ids 1, 24 and 10 map to these labels in this order.
        assertEquals(listOf("Speed", "Length (track)", "Elapsed time"), shown.keys.toList())
        // The current speed is the last fix's 4 m/s: 4 × 3.6 = 14.4 km/h.
        assertEquals("14.4 km/h", shown["Speed"])
        // Three steps of 0.001° latitude, about 111 m each, give roughly 332 m.
        assertEquals("332 m", shown["Length (track)"])
        assertEquals("00:41 m:s", shown["Elapsed time"])
        flow.screenshot(map, java.io.File("target/datafields.png"))
        // stop: the save dialog; Discard ends the recording and the fields go
        stopAndDiscard(map)
        assertNull(map.findViewById<View>(R.id.on_map_datafields))
    }

    /**
     * The label must name the moving maximum, and the value is that maximum: the last fix's 4 m/s
     * shown as 14.4 km/h.
     */
    @Test
    fun field26IsNamedForTheMaximumMovingSpeedItShows() {
        // average speed, field 26, elapsed time; the walk's fastest fix is 4 m/s
        val (map, shown) = recordWith("3;26;10")
        assertEquals(listOf("Average speed", "Maximum speed (moving)", "Elapsed time"), shown.keys.toList())
        assertEquals("14.4 km/h", shown["Maximum speed (moving)"])
        stopAndDiscard(map)
    }

    /**
     * The battery exemption is not set here, so the record item first opens a prompt and recording
     * waits for the positive (Proceed) button.
     */
    @Test
    fun proceedInTheBatteryPromptStartsTheRecording() {
        val map = openMap()
        val service = map.getTrackingService()!!

        shadowOf(map).clickMenuItem(R.string.menu_record_track)
        flow.idle()
        assertEquals(0, service.state and 2)
        val dlg = (map.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(flow.waitFor { service.state and 2 != 0 })

        walk(4)
        assertEquals(4f, service.speedMax, 0.01f)
        // Fix times run from t0 to t0 + 30 000 ms, and every fix moves at 1 m/s or more, so all 30
        // s count as moving time.
        assertEquals(30_000L, service.movingTimeMs)
        assertTrue(service.speedAverage > 0.0)
        // Every simulated fix reports an altitude of 2240 m.
        assertEquals(2240.0, service.altitudeInfo!!.getAltitude(), 0.1)
        // the fields' Reset of the maximum speed
        service.resetTrackingBits(2)
        assertEquals(0f, service.speedMax, 0f)
        stopAndDiscard(map)
    }
}
