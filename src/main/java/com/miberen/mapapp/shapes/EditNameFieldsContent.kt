/*
 * Renders an edit form for a shape's name, and sometimes its description. Each keystroke is
 * written straight into the activity's view model, and that value is read back as the field's
 * text. Cancel clears the view model's edited shape and OK calls saveEdit. The focus requester is
 * attached to the name field, so code holding the same requester can move focus there.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.TimedLocationItem

internal class EditNameFieldsContent(
    private val requester: FocusRequester,
    private val activity: JPCShapeListActivity,
    private val item: TimedLocationItem?
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The field is controlled: it shows only what the view model holds, so typed text
                // appears only after the callback below writes it back.
                val nameValue = activity.viewModel.editName.value
                // Keying remember on activity keeps one lambda across recompositions and rebuilds
                // it only when a different activity instance is passed.
                val nameFieldCallback = remember(activity) {
                    { newValue: String -> activity.viewModel.editName.value = newValue }
                }
                // The requester must be attached through this modifier before requestFocus is
                // called on it.
                OutlinedTextField(
                    value = nameValue,
                    onValueChange = nameFieldCallback,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                    label = { Text("Name") }
                )

                // the description field is only offered for an item that is not visible
                val isAreaSelected = item?.isVisible() ?: true
                // A null item defaults to true, so with no item the description field is hidden.
                // It appears only when isVisible() returns false.
                if (isAreaSelected.not()) {
                    val descValue = activity.viewModel.editDescription.value
                    val descFieldCallback = remember(activity) {
                        { newValue: String -> activity.viewModel.editDescription.value = newValue }
                    }

                    OutlinedTextField(
                        value = descValue,
                        modifier = Modifier.fillMaxWidth(),
                        onValueChange = descFieldCallback,
                        label = { Text("Description") }
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancelling only nulls editedShape. It leaves editName and editDescription
                    // unchanged.
                    val clearSelection = remember(activity) {
                        { -> activity.viewModel.editedShape.value = null }
                    }

                    TextButton(onClick = clearSelection) {
                        // The button texts come from the platform's built-in cancel and ok
                        // strings, not from app resources.
                        Text(text = stringResource(android.R.string.cancel))
                    }

                    // Saving is left entirely to saveEdit. This form does not clear editedShape or
                    // the edit fields itself.
                    val onConfirmNameEdit = remember(activity) {
                        { -> activity.viewModel.saveEdit() }
                    }

                    TextButton(onClick = onConfirmNameEdit) {
                        Text(text = stringResource(android.R.string.ok))
                    }
                }
            }
        }
    }
}
