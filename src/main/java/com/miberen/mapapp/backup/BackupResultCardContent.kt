/*
 * Renders the body of a backup result card as a padded, start-aligned column: an optional bold
 * title, then the backup file path and the detail text as bullet lines, and finally any message
 * held by the activity's view model, centered and bold. The class is itself a composable function
 * of ColumnScope, so it can be passed where such a content lambda is expected.
 */
package com.miberen.mapapp.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.ResourceIds2

internal class BackupResultCardContent(
    private val backupResult: BackupViewModel.BackupResult,
    private val activity: JPCBackupActivity
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //title
            if (backupResult.showTitle()) {
                androidx.compose.material3.Text(
                    text = stringResource(ResourceIds2.backup_result_title),
                    fontWeight = FontWeight.Bold
                )
            }

            // Spacer has no content, so its padding alone sizes it: 8dp on every side gives a 16dp
            // gap, which stays even when the title is hidden.
            Spacer(Modifier.padding(8.dp))
            val style = MaterialTheme.typography.labelMedium

            //Backup-File
            backupResult.file()?.let { file ->
                androidx.compose.material3.Text(
                    text = "\u2022 ${file.absolutePath}",
                    style = style,
                )
            }

            // Same rule: 6dp per side gives a 12dp gap between the file line and the detail line,
            // kept when either line is absent.
            Spacer(Modifier.padding(6.dp))
            //backup detail
            if (backupResult.detail() != null) {
                // Shown only when detail() is non-null, with the same bullet prefix as the file
                // line.
                androidx.compose.material3.Text(
                    text = "\u2022 ${backupResult.detail()}",
                    style = style
                )
            }


            // The message gets its own full-width column so it can center while the lines above
            // stay start-aligned; a null message draws nothing.
            activity.viewModel.message.value?.let { msg ->
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 16dp per side makes a 32dp gap above the message.
                    Spacer(Modifier.padding(16.dp))
                    androidx.compose.material3.Text(
                        text = msg,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
