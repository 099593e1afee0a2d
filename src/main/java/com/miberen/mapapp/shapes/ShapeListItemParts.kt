/*
 * Holds Compose building blocks for a shape list row and the shape details pane. ItemClickAction
 * and ItemLongClickAction bind a TimedLocationItem to a callback as a no-argument function. The
 * headline shows the item's name, and the overline shows its time as formatted by the activity's
 * view model. The supporting line shows the child count for a visible item, or otherwise its
 * label. ShapeInfoContent shows the feature description with a button that raises the view model's
 * showDialog flag, and SortOrder.getLabel gives each sort order its string.
 */
package com.miberen.mapapp.shapes

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.geo.features.FeatureCollection
import app.route.list.SortOrder
import com.miberen.mapapp.R
import com.miberen.mapapp.TimedLocationItem
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The parts of a shape list row and of the details pane that [ShapeListItemContent] and the activity name. */
internal class ItemClickAction(private val onClick: (TimedLocationItem) -> Unit, private val item: TimedLocationItem) : () -> Unit {
    /**
     * Each call hands the bound item to the callback.
     */
    override fun invoke() = onClick(item)
}

internal class ItemLongClickAction(private val onLongClick: (TimedLocationItem) -> Unit, private val item: TimedLocationItem) : () -> Unit {
    override fun invoke() = onLongClick(item)
}

@Composable
internal fun ShapeHeadlineContent(item: TimedLocationItem, color: Color) {
    Text(text = item.getName(), color = color)
}

@Composable
internal fun ShapeOverlineContent(activity: JPCShapeListActivity, item: TimedLocationItem, color: Color) {
    Text(text = activity.viewModel.formatTime(item), color = color)
}

@Composable
internal fun ShapeSupportingContent(item: TimedLocationItem, activity: JPCShapeListActivity, color: Color) {
    val label = item.label
    // A visible item shows how many children the shape manager counts for its id.
    if (item.isVisible()) {
        val n = activity.viewModel.shapeManager.countChildren(item.id)
        // n both picks the plural form and fills its number.
        Text(text = activity.resources.getQuantityString(R.plurals.shape_items, n, n), color = color)
    } else if (!label.isNullOrBlank()) {
        Text(text = label, color = color)
    }
}

/** The shown shape's feature counts and a button to its structure (feature classes, objects, properties) in a dialog. */
internal class ShapeInfoContent(private val features: FeatureCollection, private val activity: JPCShapeListActivity) :
    @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(text = features.getDescription(activity), modifier = Modifier.padding(9.dp))
        // This only sets showDialog to true; nothing in this file sets it back.
        TextButton(onClick = { activity.viewModel.showDialog.value = true }, modifier = Modifier.padding(start = 3.dp)) {
            Text(stringResource(R.string.shapes_structure))
        }
    }
}

/**
 * Any order other than the three listed, date included, gets the date label.
 */
internal fun SortOrder.getLabel(ctx: Context): String = ctx.getString(
    when (this) {
        SortOrder.Name -> R.string.shapes_sort_name
        SortOrder.DistanceDeviceLocation -> R.string.shapes_sort_distance_device
        SortOrder.DistanceMapCenter -> R.string.shapes_sort_distance_map
        else -> R.string.shapes_sort_date
    }
)
