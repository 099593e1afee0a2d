package app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** Composable pieces of the backup screen's top bar. */
object TrackInfo {
    object Lambdas {
        fun titleContent(): @Composable () -> Unit = { Text(stringResource(R.string.backup_title)) }
    }
}
