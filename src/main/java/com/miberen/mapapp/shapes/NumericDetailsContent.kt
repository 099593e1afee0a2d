/*
 * Shows one location item's details in a padded, start-aligned column by passing label–value pairs
 * to inlineLabelAndValue. The timestamp and metrics are formatted by the activity's view model.
 * The item's own label goes between them when it has text. Label captions come from the app's
 * string resources.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.R.string as AppResources2
import ui.inlineLabelAndValue

internal class NumericDetailsContent(
    private val item: TimedLocationItem,
    private val activity: JPCShapeListActivity
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            inlineLabelAndValue(stringResource(AppResources2.timestamp), activity.viewModel.formatTime(item))
            // A null label or one made only of whitespace adds nothing; for example, a label of "
            // " is skipped.
            item.label?.let {
                if (!it.isBlank()) {
                    inlineLabelAndValue(stringResource(AppResources2.label), it)
                }
            }
            // The metrics caption id comes from ResourceIds2, not from the aliased R.string used
            // for the other two captions.
            inlineLabelAndValue(stringResource(ResourceIds2.metrics), activity.viewModel.formatMetrics(item))
        }
    }
}
