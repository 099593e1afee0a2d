/*
 * Supplies the body of a dialog as a composable function over a ColumnScope: invoking it draws a
 * column holding the shape structure panel, then a centered OK button that runs the given
 * callback. When featureId is not -1 and that feature is found, the panel receives a new
 * FeatureCollection holding just that feature and sharing the source's mapContext; otherwise it
 * receives the whole collection.
 */
package R

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.geo.features.FeatureCollection

/**
 * Column content of the shape structure dialog: the selected feature (or the whole
 * collection) followed by an action button.
 */
internal class DialogColumnContent(
    private val featureId: Long,
    private val collection: FeatureCollection,
    private val onAction: () -> Unit,
) : @Composable (ColumnScope) -> Unit {

    /**
     * Because the class implements the composable function type, an instance can be passed where
     * ColumnScope content is expected.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        columnScope.drawContent()
    }

    /**
     * Draw the defined UI elements within the given scope.
     */
    @Composable
    private fun ColumnScope.drawContent() {
        // Limit the shown collection to the single feature if one was selected and found
        val fcValue = if (featureId != -1L) {
            val newCollection = FeatureCollection()
            val cf = collection.findById(featureId)
            if (cf != null) {
                // The single-feature collection takes the source's map context so the panel sees
                // the same context as for the full collection.
                newCollection.mapContext = collection.mapContext
                newCollection.addObject(cf)
                newCollection
            } else {
                // An id with no matching feature falls back to the whole collection instead of an
                // empty one.
                collection
            }
        } else {
            collection
        }

        // weight(1f, false) lets the panel use the remaining height without forcing it to fill, so
        // the button row below stays visible.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ShapeStructurePanel(fcValue)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 3.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The label is the platform's OK string resource.
            Button(onClick = { invokeAction(onAction) },
                content = { Text(stringResource(android.R.string.ok)) },
            )

        }
    }

    private fun invokeAction(action: () -> Unit) {
        action.invoke()
    }
}
