/*
 * Shows a Compose screen where the user picks one of the import formats the view model detects for
 * the intent's data URI, then starts the import with that format. onCreate sets the content first,
 * then reads the URI and initializes the overlay from MapAppSpecificsProvider. Only a successful
 * init result leads to format detection. The UI reads viewModel.importEntries and
 * viewModel.formatState: it shows a progress indicator while the entries are empty, and it keeps
 * the OK button disabled until a format is selected. showMessage reports failures with a toast and
 * a debug log entry.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.BillingTypes
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.R.string as StringRes
import app.theme.MapAppTheme as mapAppTheme
import ui.radioButtonWithText
import app.util.AppLog
import app.util.DeviceUtils

/**
 * Detects the import formats of the data passed with the intent and lets the user pick one.
 */
class ImportSwitchActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to this activity, so the detected entries and the
     * selection outlive configuration changes.
     */
    private val viewModel: ImportWizardViewModel by viewModels()

    companion object

    /**
     * The toast always shows the generic error string, and only when DeviceUtils reports the
     * activity usable; logTxt goes to the debug log alone.
     */
    private fun showMessage(logTxt: String) {
        if (DeviceUtils.isUsable(this)) {
            Toast.makeText(this, StringRes.errorMsg, Toast.LENGTH_LONG).show()
        }
        AppLog.logDebug(logTxt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Back closes the activity directly, without any wizard step to return to.
            BackHandler {
                finish()
            }

            mapAppTheme {
                val importEntries = viewModel.importEntries

                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // An empty list stands for the time before detection fills it, so a progress
                    // indicator replaces the card.
                    if (importEntries.isEmpty()) {
                        CircularProgressIndicator()
                    } else {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Column(Modifier
                                .fillMaxWidth()
                                .padding(16.dp)) {
                                Text(
                                    text = stringResource(ResourceIds2.importChoiceTitle),
                                    modifier = Modifier.padding(8.dp),
                                )

                                importEntries.forEach { item ->
                                    val itemLabel = item.getLabel(this@ImportSwitchActivity)
                                    // A row counts as selected only when formatState holds a value
                                    // equal to this item; a null state selects no row.
                                    val isSelected = viewModel.formatState.value?.let { it == item } ?: false
                                    // A click writes this item into formatState, which both the
                                    // rows and the OK button read.
                                    radioButtonWithText(itemLabel, isSelected, { viewModel.formatState.value = item })
                                }

                                Column(
                                    Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // One read serves both the enabled flag and the click action,
                                    // so they agree; with a null value the click does nothing.
                                    val currentFormat = viewModel.formatState.value
                                    Button({
                                        currentFormat?.let { f ->
                                            viewModel.launchImport(this@ImportSwitchActivity, f)
                                        }
                                    }, enabled = currentFormat != null) {
                                        Text(text = stringResource(android.R.string.ok))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // With no intent, only the UI is set up and no detection starts.
        intent?.let { intent ->
            val startFromApp = intent.getBooleanExtra("start_from_app", false)
            val uri = intent.data
            // Without a URI there is nothing to detect, so the error is reported and onCreate
            // returns with the activity still open.
            if (uri == null) {
                showMessage("Uri is null !!")
                return
            }

            // Detection waits for this overlay to finish initializing and runs only from its
            // callback.
            val iProviderApp = MapAppSpecificsProvider.get(this).createOverlay(application)
            iProviderApp.initialize(application, object : BillingTypes.InitListener {

                override fun onInitResult(initResult: BillingTypes.InitResult) {
                    // The callback may arrive after the activity is finishing or destroyed, so
                    // detection is skipped then, as it is on an ERROR status; the error string
                    // becomes the log text.
                    if (initResult.status == BillingTypes.InitResult.Status.ERROR || isFinishing || DeviceUtils.isActivityDestroyed(this@ImportSwitchActivity)) {
                        val logTxt = getString(StringRes.errorMsg)
                        showMessage(logTxt)
                        return
                    } else {
                        // startFromApp comes from the "start_from_app" extra, which is false when
                        // absent.
                        viewModel.detectFormats(this@ImportSwitchActivity, uri, startFromApp)
                    }
                }
            })
        }
    }
}
