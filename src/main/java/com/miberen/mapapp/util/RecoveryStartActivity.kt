/*
 * Shows an error notice with hints about the error log, then after a short delay removes the saved
 * map layer and overlay selections and starts the app's start activity in recovery mode. onCreate
 * builds the Compose screen and then calls restartAfterDelay, which waits on the main thread,
 * clears the preferences on the IO dispatcher and only then launches the new activity and finishes
 * this one, so the restarted app does not find the removed selections.
 */
package com.miberen.mapapp.util

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.preference.PreferenceManager

import app.theme.MapAppThemeDayNight as mapAppThemeDayNight
import app.util.InstructionsFragment

import com.miberen.mapapp.MapAppSpecificsProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.miberen.mapapp.R.string as StringRes

/**
 * Shows recovery information, removes the stored map layer and overlay selections
 * and restarts the app in recovery mode after a delay.
 */
class RecoveryStartActivity : ComponentActivity() {

    /**
     * Removes only these three keys; other settings stay, and apply writes the change in the
     * background.
     */
    private fun clearPreferences() {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.remove("map.layer.id")
        editor.remove("map.tiledoverlays.ids")
        editor.remove("map.vis.overlays.ids")
        editor.apply()
    }

    /**
     * The default wait of 2500 ms gives the user time to see the notice before the screen is
     * replaced.
     */
    private fun restartAfterDelay(delayMS: Long = 2500L) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(delayMS)
            withContext(Dispatchers.IO) {
                clearPreferences()
            }

            // The target class comes from MapAppSpecificsProvider, and the recovery_mode extra
            // tells that activity it was started from here.
            val startIntent = Intent(this@RecoveryStartActivity, MapAppSpecificsProvider.get(this@RecoveryStartActivity).startClass)
            startIntent.putExtra("recovery_mode", true)
            startActivity(startIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            mapAppThemeDayNight(this@RecoveryStartActivity) {
                // The app name resource is filled into the error title text.
                val titleId = MapAppSpecificsProvider.get(LocalContext.current).getAppNameResId()

                InstructionsFragment.Container {

                    Text(
                        text = stringResource(StringRes.error_title, stringResource(titleId)),
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.h6,
                    )

                    Text(
                        text = "More information could be found when exporting the error log from the settings. " +
                                "The error log is written to the external public documents directory, i.e. something like '<shared-documents-storage>/documents/mapapp/app_errlog.log'.\n" +
                                "Please clear the error log after export to get a clean error log and avoid cluttering your device."
                    )
                    Text(
                        text = "In case you want to share the error log, please also include the steps that lead to the error.\n\n" +
                                "Please make a backup of tracks/routes regularly to avoid loss of your recorded tracks and routes."
                    )
                }
            }
        }
        restartAfterDelay()
    }
}
