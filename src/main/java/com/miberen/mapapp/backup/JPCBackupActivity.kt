/*
 * Shows a backup screen in Compose, built from state held in BackupViewModel: entry counts, an
 * optional backup result, an exit-confirmation flag and a service-idle flag. On each resume a
 * TrackingServiceConnector is created with the activity as its listener, and on each pause it is
 * unbound. When the connection reports a non-zero service state, the view model's idle flag is
 * cleared. The back gesture goes through handleBack, which may ask for confirmation instead of
 * closing the screen.
 */
package com.miberen.mapapp.backup

import android.os.Bundle
import android.os.RemoteException
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelLazy
import app.theme.MapAppThemeDayNight as mapAppThemeDayNight
import com.miberen.mapapp.R.string as ResourceIds
import app.util.logError
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceConnector

class JPCBackupActivity : ComponentActivity(), TrackingServiceConnector.TrackingServiceListener {

    /**
     * ViewModelLazy resolves the view model on first access from the given store, factory and
     * creation extras, so composables reading it during setContent trigger creation.
     */
    internal val viewModel by ViewModelLazy(
        BackupViewModel::class,
        ActivityViewModelStore(this),
        ActivityViewModelFactory(this),
        ActivityCreationExtras(null, this)
    )

    private var backupHelper: TrackingServiceConnector? = null

    @Composable
    internal fun BackupEntriesCard() {
        Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                // The first three rows are always shown, including when their count is 0.
                BackupEntryAndCount(
                    stringResource(ResourceIds2.firstEntryLabel),
                    viewModel.firstEntryCount().longValue
                )
                BackupEntryAndCount(
                    stringResource(ResourceIds2.secondEntryLabel),
                    viewModel.secondEntryCount().longValue
                )
                BackupEntryAndCount(
                    stringResource(ResourceIds2.thirdEntryLabel),
                    viewModel.thirdEntryCount().longValue
                )

                // the remaining entries are only listed when present
                val fourthCount = viewModel.fourthEntryCount().intValue
                // The fourth count is read as an Int and widened to Long for display, so a count
                // of 0 or a negative value hides the row. For example, 3 shows as "3".
                if (fourthCount > 0) {
                    BackupEntryAndCount(stringResource(ResourceIds2.fourthEntryLabel), fourthCount.toLong())
                }
                val fifthCount = viewModel.fifthEntryCount().longValue
                if (fifthCount > 0L) {
                    BackupEntryAndCount(stringResource(ResourceIds2.fifthEntryLabel), fifthCount)
                }
                val sixthCount = viewModel.sixthEntryCount().longValue
                if (sixthCount > 0L) {
                    BackupEntryAndCount(stringResource(ResourceIds.sixthEntryLabel), sixthCount)
                }
            }
        }
    }

    @Composable
    internal fun BackupEntryAndCount(label: String, count: Long) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label)
            Text(count.toString(), fontWeight = FontWeight.Bold)
        }
    }

    @Composable
    internal fun BackupResultCard(result: BackupViewModel.BackupResult) {
        // BackupResultCardContent returns a composable that is invoked with the Card's column
        // scope as receiver.
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            content = { BackupResultCardContent(result, this@JPCBackupActivity)(this) }
        )
    }

    @Composable
    internal fun ServiceNotIdleCard() {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text(
                text = stringResource(ResourceIds2.serviceNotIdleMessage),
                modifier = Modifier.padding(16.dp)
            )
        }
    }

    internal fun handleBack() {
        // A non-null result turns the first back press into a request for exit confirmation. With
        // no result, the activity closes at once.
        if (viewModel.backupResult().value != null) {
            viewModel.exitConfirmationRequested().value = true
        } else {
            finish()
        }
    }

    override fun onTrackingServiceConnected(service: TrackingService.TrackingBinder) {
        try {
            // Any non-zero state marks the service as not idle. Nothing here sets the flag back to
            // true. A RemoteException only gets logged and leaves the flag unchanged.
            if (service.state != 0) {
                viewModel.serviceIdle().value = false
            }
        } catch (e: RemoteException) {
            logError(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // The back handler is registered inside the composition, so it stays in effect while this
        // content is shown.
        setContent {
            BackHandler {
                handleBack()
            }

            mapAppThemeDayNight(
                this@JPCBackupActivity,
                content = { ScaffoldContent(this@JPCBackupActivity)() }
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // This unbinds the connector created in onResume. The reference is kept, and the next
        // resume replaces it.
        backupHelper?.unbind()
    }

    override fun onResume() {
        super.onResume()
        // A new connector is built on every resume, with this activity as both context and
        // listener, so the service state is checked again each time the screen returns.
        backupHelper = TrackingServiceConnector(this, this)
    }

}
