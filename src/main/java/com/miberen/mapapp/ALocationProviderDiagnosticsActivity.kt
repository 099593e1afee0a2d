/*
 * Shows whether coarse and fine location permission are granted, lets the user request either one
 * or open the system location settings, and runs a location source from a switch, showing the
 * provider, time and position of each fix. onCreate binds the views, wires the listeners, fills
 * the location fields with "unknown" and then creates the location source. Starting tracking needs
 * coarse permission. If it is missing, a request is made with its own code, and
 * onRequestPermissionsResult calls startTracking again once a result arrives.
 */
package com.miberen.mapapp

import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.location.LocationSource
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.view.LabelAndValueView
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.R.string as StringIds
import app.util.DateFormatter

/**
 * Shows diagnostic information about the location permissions and the location provider.
 */
class ALocationProviderDiagnosticsActivity : AppCompatActivity(), LocationSource.LocationCallback {

    /**
     * These views are assigned in onCreate. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lavLocPermissionCoarse: LabelAndValueView
    private lateinit var lavLocPermissionFine: LabelAndValueView
    private lateinit var lavProvider: LabelAndValueView
    private lateinit var lavTime: LabelAndValueView
    private lateinit var lavLocation: LabelAndValueView

    private lateinit var coordProvider: LocationFormatter

    /**
     * Stays null until the end of onCreate, and it may stay null afterwards. Every use goes
     * through a safe call, so tracking does nothing without a source.
     */
    private var locationTracker: LocationSource? = null
    private val trackingMode = LocationSource.LocationSourceType.FollowPosition
    /**
     * The same request object is passed on each requestUpdates call. The request-enabled switch
     * changes it in place.
     */
    private val trackingRequest = LocationSource.LocationRequest()

    /**
     * Set all location related view's provider state to "unknown".
     */
    private fun setProviderUnknown() {
        val textStr = getString(StringRes.unknown)
        setAllValues(textStr)
    }

    private fun hasPermission(perm: String) = ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Only the three location fields change; the permission fields keep their text.
     */
    private fun setAllValues(valueText: String) {
        lavProvider.setValueText(valueText)
        lavTime.setValueText(valueText)
        lavLocation.setValueText(valueText)
    }

    /**
     * Start the location settings intent.
     */
    private fun openLocationSettings() {
        try {
            // startActivity throws ActivityNotFoundException when nothing handles the action. The
            // toast shows its message instead of crashing the activity.
            this.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Start the location tracking.
     */
    private fun startTracking() {
        // The dedicated request code lets onRequestPermissionsResult resume tracking after the
        // dialog.
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).not()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQ_CODE_LOC_PERM_COARSE_FOR_TRACKING
            )
        } else {
            // This placeholder stays until the first onLocationChanged call.
            val textStr = getString(StringIds.waitingForLocation)
            setAllValues(textStr)
            // The activity implements LocationCallback, so fixes come back to onLocationChanged.
            locationTracker?.requestUpdates(this, this, trackingMode, trackingRequest)
        }
    }

    /**
     * Stop the location tracking.
     */
    private fun stopTracking() {
        // Unregisters the same activity instance that requestUpdates registered.
        locationTracker?.removeUpdates(this)
        setProviderUnknown()
    }

    /**
     * Refreshes the permissions status texts.
     */
    private fun refreshPermissionStatus() {
        // Boolean.toString, so each field reads "true" or "false".
        lavLocPermissionCoarse.setValueText(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).toString())
        lavLocPermissionFine.setValueText(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIdTable.activityLocationProviderDiagnostics)
        // Insets are applied only when edge-to-edge mode is on.
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }

        lavLocPermissionCoarse = findViewById(ResourceIds.lavLocPermissionCoarse)
        // Taps request the permission while it is missing; once it is granted, taps open the
        // location settings.
        lavLocPermissionCoarse.setOnClickListener {
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).not()) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQ_CODE_LOC_PERM_COARSE
                )
            } else {
                openLocationSettings()
            }
        }
        lavLocPermissionFine = findViewById(ResourceIds.lavLocPermissionFine)
        lavLocPermissionFine.setOnClickListener {
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).not()) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_CODE_LOC_PERM_FINE
                )
            } else {
                openLocationSettings()
            }
        }
        refreshPermissionStatus()

        //wire up the location tracking switches.
        val reqEnabledSwitch = findViewById<SwitchCompat>(ResourceIds.switchRequestEnabled)
        // Changes the request's enabled flag, which is only read when tracking starts.
        reqEnabledSwitch.setOnCheckedChangeListener { _, isChecked -> trackingRequest.setEnabled(isChecked) }
        findViewById<SwitchCompat>(ResourceIds.switchTracking).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                startTracking()
            } else {
                stopTracking()
            }
            // The request switch is disabled while tracking runs, so the flag cannot change
            // mid-tracking. It is re-enabled on stop.
            reqEnabledSwitch.isEnabled = !isChecked
        }

        // These must be assigned before setProviderUnknown on the next step, which writes to all
        // three.
        lavProvider = findViewById(ResourceIds.lavProvider)
        lavTime = findViewById(ResourceIds.lavTime)
        lavLocation = findViewById(ResourceIds.lavLocation)

        //Initially fill all location related values with some default text.
        setProviderUnknown()

        // Used in onLocationChanged to format the position.
        coordProvider = CoordinateFormatFactory.getFormatter(this)

        //set the LocationSource type related stuff
        locationTracker = MapAppSpecificsProvider.get(this).lockObject.createLocationSource(this, "ALocationProviderALM")
        // The description and type-support fields are filled only when a source exists. Otherwise
        // they keep their layout text.
        locationTracker?.let {
            findViewById<LabelAndValueView>(ResourceIds.lavSourceDescription).setValueText(it.describe())
            findViewById<LabelAndValueView>(ResourceIds.lavTypeSupported).setValueText(locationTracker?.isTypeSupported(this, trackingMode)?.toString())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result means the request was interrupted, so the status is left as it was.
        if (grantResults.isEmpty()) return

        when (requestCode) {
            REQ_CODE_LOC_PERM_COARSE, REQ_CODE_LOC_PERM_FINE -> refreshPermissionStatus()
            // startTracking checks the permission again. If it is still denied, it asks again with
            // the same code.
            REQ_CODE_LOC_PERM_COARSE_FOR_TRACKING -> {
                refreshPermissionStatus()
                startTracking()
            }
        }

    }

    /**
     * Only lastLocation is shown; the locations list is not read.
     */
    override fun onLocationChanged(lastLocation: Location, locations: MutableList<Location>) {
        lavProvider.setValueText(CM.getLocalizedString(lastLocation.provider))
        lavTime.setValueText(DateFormatter(this).formatTime(lastLocation.time))
        // The formatter gets a single space as its separator.
        lavLocation.setValueText(coordProvider.formatLocationOnly(lastLocation, " "))
    }

    /**
     * The three codes tell apart which action started each permission request.
     */
    companion object {
        private const val REQ_CODE_LOC_PERM_COARSE = 121
        private const val REQ_CODE_LOC_PERM_FINE = 122
        private const val REQ_CODE_LOC_PERM_COARSE_FOR_TRACKING = 123
    }
}
