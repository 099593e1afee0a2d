package app.jpc.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/**
 * Shared button contents of the stop-location dialogs.
 */
object LayerBase {

    /** The label of the "disable all" button. */
    fun disableAllButtonContent(): @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.disable_all_stops))
    }
}
