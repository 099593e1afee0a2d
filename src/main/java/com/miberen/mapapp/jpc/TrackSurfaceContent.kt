/*
 * Renders the track screen inside a Surface. It shows a spinner until the view model's track and
 * state are both set, then draws the original and generalized points on the map layer and lays out
 * a header with a stats box at the bottom. All data and drawing go through the activity passed in,
 * so this class keeps no state of its own.
 */
package com.miberen.mapapp.jpc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TiledMapLayer
import app.util.UnitFormatter
import util.formatWithValue

internal class TrackSurfaceContent(
    private val activity: GeneralizeTrackActivity,
    private val layer: TiledMapLayer
) {
    @Composable
    operator fun invoke() {
        Surface {
            val track = activity.viewModel.track.value
            val mapState = activity.viewModel.state.value
            // Both values must be non-null. If either is missing, the else branch shows a 64 dp
            // progress indicator instead.
            if (track != null && mapState != null) {
                // The state is destructured by position: the first component holds both point
                // lists and the second the zoom passed to drawTrack.
                val (trackData, zoom) = mapState
                // drawTrack is called every time this composable body runs, so each recomposition
                // draws the track again.
                activity.drawTrack(layer, activity, trackData.originalPoints, trackData.generalizedPoints, zoom)
                Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    activity.summaryHeader()
                    // The weighted spacer takes all leftover height, which pushes the stats box to
                    // the bottom.
                    Spacer(modifier = Modifier.weight(1f))
                    // The stats box is shown only once stats is non-null. Until then the column
                    // holds just the header.
                    activity.viewModel.stats.value?.let { stats ->
                        Column(modifier = Modifier.fillMaxWidth(0.5f).background(Color(ContextCompat.getColor(activity, AppResources.ColorRes.map_marker_poi_bg)), RoundedCornerShape(4.dp)).padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            activity.statRow(activity.getString(ResourceIds.zoomLevel), stats.zoomLevel.toString())
                            activity.statRow(activity.getString(R.string.length), UnitFormatter.formatDistance(stats.length, null).formatWithValue(activity))
                        }
                    }
                }
            } else CircularProgressIndicator(modifier = Modifier.width(64.dp))
        }
    }
}
