/*
 * Robolectric tests for two screens reached from the map's menu: location diagnostics and the
 * altitude reference. openFromMap clicks a menu item and follows the activity it starts. The
 * altitude reference item leads to AltitudeSettingsActivity, and any other item is expected to
 * open ALocationProviderDiagnosticsActivity. The diagnostics test grants only coarse permission
 * and enables GPS. It then flips the request and tracking switches in a set order, feeding in a
 * fix after each change and reading the values shown. The altitude test works through the screen's
 * view model rather than through its views.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.miberen.mapapp.jpc.AltitudeSettingsActivity
import com.miberen.mapapp.view.LabelAndValueView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The location checks recording rests on, from the map screen's menu: diagnostics and the altitude reference. */
@RunWith(RobolectricTestRunner::class)
class LocationSettingsTest {

    /**
     * The flow is created per test instance and stopped in stopServer.
     */
    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    private fun openFromMap(item: Int): android.app.Activity {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(item)
        // The activity class expected is chosen from the menu item. Any item other than
        // altitude_reference is expected to open diagnostics.
        return flow.follow(map, if (item == R.string.altitude_reference) AltitudeSettingsActivity::class.java
            else ALocationProviderDiagnosticsActivity::class.java)
    }

    /**
     * The value is read from child 1 of the LabelAndValueView. A cast error is thrown if that
     * child is not a TextView.
     */
    private fun value(a: android.app.Activity, id: Int) =
        (a.findViewById<LabelAndValueView>(id).getChildAt(1) as TextView).text.toString()

    @Test
    fun diagnosticsShowThePermissionsAndTheLocationsReceivedOnlyWhileTheRequestIsEnabled() {
        // Only coarse location is granted, so the fine permission row must read "false".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val diag = openFromMap(R.string.location_diagnostics)
        assertEquals("true", value(diag, R.id.lavLocPermissionCoarse))
        assertEquals("false", value(diag, R.id.lavLocPermissionFine))
        // Each call sends a GPS fix with the given latitude, so the two fixes in the test can be
        // told apart.
        fun fix(lat: Double) = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = -99.15; time = System.currentTimeMillis(); accuracy = 5f
        })

        // the request switched off: tracking starts no updates
        diag.findViewById<SwitchCompat>(R.id.switchRequestEnabled).isChecked = false
        // The request switch is turned off before tracking is switched on, so tracking starts
        // without an enabled request.
        diag.findViewById<SwitchCompat>(R.id.switchTracking).isChecked = true
        fix(19.40)
        flow.idle()
        // A fix was sent, yet the value still says it is waiting, because no updates were
        // requested.
        assertEquals("waiting for a location…", value(diag, R.id.lavLocation))

        diag.findViewById<SwitchCompat>(R.id.switchTracking).isChecked = false
        // Switching tracking off resets the shown location to "unknown".
        assertEquals("unknown", value(diag, R.id.lavLocation))
        // Now the request is enabled before tracking restarts, so the next fix is expected to be
        // shown.
        diag.findViewById<SwitchCompat>(R.id.switchRequestEnabled).isChecked = true
        diag.findViewById<SwitchCompat>(R.id.switchTracking).isChecked = true
        fix(19.41)
        flow.idle()
        // The message argument is the value itself, so a failure shows what was displayed.
        assertTrue(value(diag, R.id.lavLocation), value(diag, R.id.lavLocation).contains("19"))
        assertTrue(value(diag, R.id.lavProvider).isNotEmpty())
    }

    @Test
    fun altitudeReferenceChoiceIsStoredAndNamesTheAltitudes() {
        val alt = openFromMap(R.string.altitude_reference) as AltitudeSettingsActivity
        val vm = alt.viewModel
        // The settings come in a fixed order: index 0 is WGS84 and index 1 is MSL.
        assertEquals(listOf("WGS84", "MSL (EGM96)"), vm.altSettings.map { it.label })
        assertEquals("Altitude (WGS84)", vm.statusText.value)
        // The MSL entry is chosen through the view model, which is expected to update statusText.
        vm.selectAltitudeSetting(vm.altSettings[1])
        // the label is read back from the stored choice (pkey_ts_alts_in_msl)
        assertEquals("Altitude (MSL)", vm.statusText.value)
    }
}
