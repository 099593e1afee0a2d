package com.miberen.mapapp.backup

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

/**
 * Root scaffold content for the backup/restore Compose screen.
 *
 * Wires up a [androidx.compose.material3.Scaffold] with a top app bar and the [BackupBodyContent] body.
 */
internal class ScaffoldContent(private val activity: JPCBackupActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        composeScaffold()
    }

    @Composable
    fun composeScaffold() {
        // Each composition builds new content instances and invokes them at once. The body
        // receives the scaffold's inner padding so it is not hidden by the top bar.
        Scaffold(
            topBar = { TopAppBarContent(activity)() },
            content = { BackupBodyContent(activity)(it) }
        )
    }
}
