package app.jpc.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** Fixed texts of the move screen's list (jpc/ListScreenContent). */
object RouteStoreHolder {
    val listItemTexts = ListItemTexts

    object ListItemTexts {
        /** The row that opens the choice of the target folder. */
        fun headline(): @Composable () -> Unit = { Text(stringResource(R.string.move_choose_target)) }
    }
}
