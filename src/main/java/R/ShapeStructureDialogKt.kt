/*
 * Shows a read-only summary of a feature collection, either inside a modal dialog card or as a
 * standalone panel. The panel puts an optional header from the collection's map context above a
 * scrolling list. The list has one collapsible section for each non-empty group, always in the
 * order nodes, other objects, paths, polygons, multipolygons. Each section lists its overlays with
 * name, description and a collapsible tag list. Expansion flags are held with remember, so they
 * survive recomposition but reset when a section leaves composition.
 */
package R

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.geo.features.FeatureCollection
import app.geo.features.Overlay
import ui.inlineLabelAndValue
import app.resources.ResourceIdsF
import com.miberen.mapapp.ResourceIds2
import java.util.HashMap

/**
 * featureId defaults to -1L and is passed unchanged, with the collection and the dismiss callback,
 * to DialogColumnContent. That call's result is invoked with the Card's ColumnScope as receiver.
 */
@Composable
fun ShapeStructureDialog(
    ftCol: FeatureCollection,
    featureId: Long = -1L,
    onDismiss: () -> Unit,
) {
    // A back press or an outside tap only calls onDismiss. The caller must stop composing this
    // dialog for it to close.
    Dialog(
        onDismissRequest = { onDismiss() },
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            // Content of your dialog
            DialogColumnContent(featureId, ftCol, onDismiss)(this)
        }
    }
}

@Composable
fun ShapeStructurePanel(ftCol: FeatureCollection) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header appears only when mapContext is non-null. Its label line is added, indented
        // 6dp, only when the label is non-null too.
        ftCol.mapContext?.let { locationItem ->
            // if no mapContext is provided, we don't show the header
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = locationItem.getName(), style = MaterialTheme.typography.titleMedium,
                )
                locationItem.label?.let { label ->
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 6.dp)
                    )
                }
            }
        }
        // a headline and a vertical list of items:
        val scrollState = rememberScrollState()
        // Only this inner column scrolls, so the header above it stays in place while long feature
        // lists move.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each group gets a section only when its count is above zero, so an empty collection
            // shows no sections. The count goes to pluralStringResource twice: first to pick the
            // plural form, then as the format argument. With 1 node, the singular form is chosen
            // and filled with 1.
            ftCol.nodes.size.let { nodeCount ->
                if (nodeCount > 0) {
                    showFeatureClassInfo(
                        pluralStringResource(ResourceIdsF.nodeCount, nodeCount, nodeCount),
                        ftCol.nodes
                    )
                }
            }
            ftCol.otherObjects.size.let { count ->
                if (count > 0) {
                    showFeatureClassInfo(
                        pluralStringResource(ResourceIdsF.otherObjectCount, count, count),
                        ftCol.otherObjects
                    )
                }
            }
            ftCol.paths.size.let { count ->
                if (count > 0) {
                    showFeatureClassInfo(
                        pluralStringResource(ResourceIdsF.pathCount, count, count),
                        ftCol.paths
                    )
                }
            }
            ftCol.polygons.size.let { count ->
                if (count > 0) {
                    showFeatureClassInfo(
                        pluralStringResource(ResourceIdsF.polygonCount, count, count),
                        ftCol.polygons
                    )
                }
            }
            ftCol.multiPolygons.size.let { count ->
                if (count > 0) {
                    showFeatureClassInfo(
                        pluralStringResource(ResourceIdsF.multiPolygonCount, count, count),
                        ftCol.multiPolygons
                    )
                }
            }
        }
    }
}

/**
 * Draws one group as a tappable heading over its overlay list. Each call keeps its own expansion
 * flag, which starts true, so every section opens expanded.
 */
@Composable
private fun showFeatureClassInfo(title: String, items: List<Overlay>) {
    // a headline and a vertical list of items:
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val isExpanded = remember { mutableStateOf(true) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow points down when expanded and is turned -90 degrees when collapsed. Only
            // the icon is clickable; tapping the title text does nothing.
            Icon(
                imageVector = Icons.Default.ArrowDropDown, contentDescription = "",
                modifier = Modifier
                    .rotate(if (isExpanded.value) 0f else -90f)
                    .clickable {
                        isExpanded.value = !isExpanded.value
                    },
            )
            Text(
                title, style = MaterialTheme.typography.titleMedium,
            )
        }

        // The list is animated in and out rather than removed at once, and every item is built
        // again each time it becomes visible.
        AnimatedVisibility(visible = isExpanded.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // All items are composed eagerly, not lazily. A large group adds every overlay to
                // the scrolling column at once.
                items.forEach { item ->
                    objectInfo(item)
                }
            }
        }
    }
}

/**
 * Shows one overlay. Name, description and tags are each left out when null, so an overlay with
 * none of them takes up no visible space.
 */
@Composable
private fun objectInfo(value: Overlay) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        value.getName()?.let { name ->
            Text(
                text = name,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        value.description?.let { description ->
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 8.dp)
            )
        }

        value.tags?.let { tags ->
            showObjectProperties(tags)
        }
    }
}

/**
 * Tag lists start collapsed, unlike the feature sections, so long property lists stay hidden until
 * the user opens them.
 */
@Composable
private fun showObjectProperties(properties: HashMap<String, String>) {
    Column(
        modifier = Modifier
            .padding(start = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val isExpanded = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.ArrowDropDown, contentDescription = "",
                modifier = Modifier
                    .rotate(if (isExpanded.value) 0f else -90f)
                    .clickable {
                        isExpanded.value = !isExpanded.value
                    },
            )
            // The size is converted to a String before formatting, so an empty non-null map still
            // shows a count of 0.
            Text(
                stringResource(ResourceIds2.propertyCount, properties.size.toString()),
                style = MaterialTheme.typography.bodySmall
            )
        }
        AnimatedVisibility(visible = isExpanded.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // HashMap iteration order is unspecified, so properties are not shown in any
                // sorted or insertion order.
                properties.forEach { (key, value) ->
                    inlineLabelAndValue(key, value)
                }
            }
        }
    }
}
