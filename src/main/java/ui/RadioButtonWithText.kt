/*
 * Puts a radio button and its label side by side in a full-width, vertically centred row.
 */
package ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A radio button with its label; a tap on the row selects it.
 */
@Composable
fun radioButtonWithText(text: String, selected: Boolean, onClick: () -> Unit) {
    // selectable makes the whole row one tap target and reports its selected state for
    // accessibility; the RadioButton gets the same onClick, so a tap on either calls it.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(text)
    }
}
