/*
 * Shows the altitude reference choice. onCreate sets the themed content to
 * AltitudeSettingsSurfaceLambda, and SettingsContent draws one row per entry of the view model's
 * altSettings, followed by the status text. Both the row and its radio call selectAltitudeSetting,
 * and the radio's state follows the view model's selectedSetting, so the choice lives in the view
 * model.
 */
package com.miberen.mapapp.jpc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.MapAppThemeDayNight
import com.miberen.mapapp.R

/**
 * The altitude reference choice (WGS84 or mean sea level) over [AltitudeSettingsViewModel], laid out by the
 * AltitudeSettings*Lambda classes.
 */
class AltitudeSettingsActivity : ComponentActivity() {

    /**
     * Scoped to the activity by viewModels(), so it outlives configuration changes.
     */
    val viewModel: AltitudeSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The surface lambda is created and invoked at once inside the day/night theme.
            MapAppThemeDayNight(this) { AltitudeSettingsSurfaceLambda(this)() }
        }
    }

    /**
     * One radio row per altitude reference, then the label the altitudes are shown with.
     */
    @Composable
    fun SettingsContent() {
        Column(modifier = Modifier.padding(16.dp)) {
            viewModel.altSettings.forEach { setting ->
                Row(
                    modifier = Modifier.clickable { viewModel.selectAltitudeSetting(setting) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A tap anywhere on the row or on the radio makes the same call; the radio is
                    // on when the setting equals selectedSetting.
                    RadioButton(selected = viewModel.selectedSetting.value == setting, onClick = { viewModel.selectAltitudeSetting(setting) })
                    Text(setting.label)
                }
            }
            // Reads statusText state, so the line recomposes whenever the view model changes it.
            Text(viewModel.statusText.value, modifier = Modifier.padding(top = 16.dp))
        }
    }
}

/**
 * The opt-in covers the experimental Material 3 TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class AltitudeSettingsTopBarLambda(private val activity: AltitudeSettingsActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TopAppBar(title = { Text(activity.getString(R.string.altitude_reference)) })
    }
}
