/*
 * Builds the stop-locations dialog body and returns it as a composable lambda rather than drawing
 * it at once, so the caller decides where it is composed. The theme wraps everything. The dark
 * flag is read inside the theme and picks the text colours, and it is also passed to each stop
 * row. The rows and the Close button act through the fragment.
 */
package app.jpc.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.MapAppTheme
import app.theme.ComposeThemeColors as ThemeColors
import com.miberen.mapapp.R
import com.miberen.mapapp.model.WayPoint

/**
 * The content of [DisableStopLocationsDialogFragment]: a title, the dialog's subtitle and the stop waypoints, each
 * with a button that turns its stop location off; Close dismisses the dialog.
 */
fun DialogContent(stops: List<WayPoint>, fragment: DisableStopLocationsDialogFragment): @Composable () -> Unit = {
    MapAppTheme {
        // Read once per composition, so the title, the subtitle and every row use the same colour
        // choice.
        val dark = isSystemInDarkTheme()
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = stringResource(R.string.stop_locations_title),
                color = ThemeColors.pickBackground(dark),
                fontWeight = FontWeight.Bold
            )
            // The subtitle is optional; when the fragment has none, no Text is emitted and the
            // list follows the title directly.
            fragment.subtitle?.let {
                Text(text = it, color = ThemeColors.pickBackground(dark), fontSize = 12.sp)
            }
            // Capped at 400 dp, so a long list scrolls within that height and the Close button
            // below it stays in the column.
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                // One lazy item per waypoint, with no keys set, so duplicate waypoints give
                // duplicate rows.
                stops.forEach { wp ->
                    item { StopItemLazyContent(fragment, wp, dark)(this) }
                }
            }
            TextButton(onClick = { fragment.dismiss() }, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.close))
            }
        }
    }
}
