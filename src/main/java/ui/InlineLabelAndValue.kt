/*
 * The label gets ": " appended, so "Size" and "3 MB" read "Size: 3 MB"; both texts sit in a
 * full-width row with 2 dp above and below, styled by default with the theme's labelMedium and
 * bodyMedium.
 */
package ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** A label and its value on one line. */
@Composable
fun inlineLabelAndValue(
    label: String,
    value: String,
    labelStyle: TextStyle = MaterialTheme.typography.labelMedium,
    valueStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("$label: ", style = labelStyle)
        Text(value, style = valueStyle)
    }
}
