/*
 * Composable content for the stop list: when invoked, it reads the stops held in
 * StopLocationsHolder and shows either a padded message or the outer fragment's item list.
 */
package app.jpc.ui

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.R.string as StringRes
import app.theme.ComposeThemeColors as ThemeColors
import app.jpc.ui.UsedStopLocationsDialogFragment.StopLocationsHolder

/**
 * Composable wrapper originating from the outer class
 */
internal class StopListContent(
    private val outer: UsedStopLocationsDialogFragment,
    private val context: Context
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val stops = StopLocationsHolder.getStops()

        // Null and empty are treated alike, and both show the no-stops message instead of an empty
        // list.
        if (stops.isNullOrEmpty()) {
            Text(
                modifier = Modifier.padding(16.dp),
                text = stringResource(StringRes.jpc_msg_no_stops_received),
                color = ThemeColors.pickBackground(isSystemInDarkTheme())
            )
        } else {
            // Here stops is smart-cast to a non-null, non-empty list.
            outer.StopItemsList(context, stops)
        }
    }
}
