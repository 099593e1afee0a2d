/*
 * Renders the backup screen body as a composable function of the scaffold's padding, reading state
 * from the activity's view model each time it composes. When the service is idle it shows either
 * the backup entries with optional progress or the finished result, then a bottom action row. That
 * row offers a backup button before any result, a restore button after a success, and nothing
 * after a failure. When the service is not idle a status card replaces all of that, and a loading
 * overlay can follow either branch.
 */
package com.miberen.mapapp.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberen.mapapp.R.string as Strings
import ui.Loader
import ui.TrackInfo

/**
 * Body content for the backup/restore Compose screen.
 *
 * Uses a Compose [Column] with [Modifier.fillMaxSize] so the body consumes all available space.
 * Actions are a row-layout button for backup or a FAB for restore.
 */
internal class BackupBodyContent(private val activity: JPCBackupActivity) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        composeBody(innerPadding)
    }

    /**
     * The numerator is converted to Float before dividing, so this is never integer division; for
     * example, 3 of 12 gives 0.25 rather than 0.
     */
    private fun progressFraction(progress: BackupViewModel.Progress): Float =
        progress.current().toFloat() / progress.total()

    /**
     * The activity is passed to the view model's start call, and the click itself does nothing
     * else.
     */
    private fun onBackupClick(activity: JPCBackupActivity) =
        activity.viewModel.startBackup(activity)

    private fun onRestoreClick(activity: JPCBackupActivity) =
        activity.viewModel.startRestore(activity)

    @Composable
    fun composeBody(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Everything up to the matching else, including the action row, is shown only while
            // the service is idle.
            if (activity.viewModel.serviceIdle().value) {
                // A null result means no backup has finished yet, which selects the entries card
                // here and the backup button in the row below.
                val backupResult: BackupViewModel.BackupResult? = activity.viewModel.backupResult().value
                if (backupResult == null) {
                    activity.BackupEntriesCard()
                    // The progress section is composed only while the view model holds a non-null
                    // progress value.
                    activity.viewModel.progress().value?.let { progress ->
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(modifier = Modifier.padding(16.dp))
                            // Passing the fraction as a lambda lets the indicator read it when it
                            // draws.
                            LinearProgressIndicator(
                                progress = { progressFraction(progress) }
                            )
                            Text(
                                text = progress.message(),
                                fontSize = 12.sp
                            )
                        }
                    }
                } else {
                    if (backupResult.isSuccess()) {
                        activity.BackupResultCard(backupResult)
                    } else {
                        // The error's message is shown if there is one; a null error or a null
                        // message falls back to the localized unknown-error string.
                        val msg =
                            backupResult.error()?.message ?: stringResource(Strings.unknown_error)
                        Text(msg)
                    }
                }
                // The weighted spacer takes all leftover height in the column, which pushes the
                // action row to the bottom.
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // This repeats the result check from above, so the row always matches the
                    // card: a null result gives a backup button gated by backupEnabled.
                    if (backupResult == null) {
                        Button(
                            onClick = { onBackupClick(activity) },
                            enabled = activity.viewModel.backupEnabled().value,
                            content = TrackInfo.backupButtonContent()
                        )
                    } else if (backupResult.isSuccess()) {
                        ExtendedFloatingActionButton(
                            text = TrackInfo.restoreButtonText(),
                            icon = TrackInfo.restoreButtonIcon(),
                            onClick = { onRestoreClick(activity) })
                    }
                }
            } else {
                activity.ServiceNotIdleCard()
            }
            // This check sits outside the idle branch, so the overlay is emitted last in the
            // column in either state.
            if (activity.viewModel.loading().value) {
                Loader.Overlay(activity)
            }
        }
    }

}
