package backup

import android.app.Activity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** The dialog shown when a restore has finished; OK closes the restore screen. */
@Composable
fun restoreDoneContent(activity: Activity) {
    AlertDialog(
        onDismissRequest = { activity.finish() },
        confirmButton = { TextButton(onClick = { activity.finish() }) { Text(stringResource(android.R.string.ok)) } },
        text = { Text(stringResource(R.string.restore_finished)) },
    )
}
