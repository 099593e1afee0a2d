/*
 * A Compose dialog that keeps the typed name in remembered state. OK passes the current text,
 * which may be empty, to createFolder. Cancel and outside dismissal call dismiss. OK does not call
 * dismiss itself, so the caller must close the dialog.
 */
package folders

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** Asks for the name of a new folder of the shape list. */
@Composable
fun newFolderNameDialog(dismiss: () -> Unit, createFolder: (String) -> Unit) {
    // remember keeps the typed text across recompositions; it starts empty.
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(R.string.shapes_new_folder)) },
        text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it }) },
        confirmButton = { TextButton(onClick = { createFolder(name.value) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}
