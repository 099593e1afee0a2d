/*
 * Each Labels method returns a new composable lambda showing a string resource; topBarTitle and
 * restoreLabel show the same text, the latter for a RowScope slot such as a button.
 */
package ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** Texts of the restore screen's scaffold (backup/RestoreScaffoldContent). */
object DrawConfig {
    val labels = Labels()

    class Labels {
        fun topBarTitle(): @Composable () -> Unit = { Text(stringResource(R.string.backup_restore)) }

        fun restoreLabel(): @Composable RowScope.() -> Unit = { Text(stringResource(R.string.backup_restore)) }

        fun centerButtonLabel(): @Composable RowScope.() -> Unit = { Text(stringResource(R.string.choose_bkup_txt)) }
    }
}
