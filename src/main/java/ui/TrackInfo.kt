/*
 * Each getter builds a new composable lambda: the backup button's text for a RowScope slot, and
 * the restore button's text and Refresh icon as separate plain slots.
 */
package ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** Composable pieces of the backup screen's buttons. */
object TrackInfo {
    fun backupButtonContent(): @Composable RowScope.() -> Unit = { Text(stringResource(R.string.backup_start)) }
    fun restoreButtonText(): @Composable () -> Unit = { Text(stringResource(R.string.backup_restore)) }
    /**
     * A null content description leaves the icon unannounced by accessibility services.
     */
    fun restoreButtonIcon(): @Composable () -> Unit = { Icon(Icons.Filled.Refresh, null) }
}
