/*
 * Lets the user pick a backup file, review what it contains, choose which categories to restore
 * and then run the restore, all through RestoreViewModel. A backup Uri reaches the view model's
 * loadBackupInfo from one of three places: the launching intent's data (only after the billing
 * check passes), the "backup_file_uri" extra, or a picker result in onActivityResult. The
 * composables only read and write view model fields: the restore button raises importFailed, which
 * shows the confirm dialog. Confirming calls restoreBackup, restoring shows a progress card, and
 * restoreDone switches to the done content.
 */
package com.miberen.mapapp.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.backup.RestoreViewModel
import backup.restoreDoneContent
import com.miberen.mapapp.R.bool as ResourceFlags
import com.miberen.mapapp.R.string as StringRes
import app.resources.ResourceIdsH
import app.theme.MapAppThemeDayNight as mapAppThemeDayNight
import ui.inlineLabelAndValue
import ui.switchWithTextAndDescription
import app.util.AppLog
import app.util.FilePicker
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BillingTypes
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.util.FileBrowseActivity

/**
 * Screen state is kept in the view model, so the composables below hold no state of their own
 * apart from a remembered scroll position.
 */
class JPCRestoreActivity : ComponentActivity() {

    companion object {
        // request codes of the built-in file browser and of the document picker
        private const val FILE_CHOOSE_REQUEST_CODE = 1
        private const val BACKUP_DOCUMENT_REQUEST_CODE = 2
    }

    /**
     * Scoped to this activity by viewModels(), so the same instance survives configuration changes
     * such as rotation, which is why onCreate loads the backup only on first creation.
     */
    internal val viewModel: RestoreViewModel by viewModels()

    @Composable
    internal fun MainContent(values: PaddingValues) {
        // The layout comes from a boolean resource rather than from measured size: when it is
        // true, the info and options sit side by side, otherwise they stack in one column.
        if (resources.getBoolean(ResourceFlags.landscape)) {
            MainContentLandscape(values)
        } else {
            MainContentPortrait(values)
        }
    }

    @Composable
    private fun MainContentLandscape(values: PaddingValues) {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(values)) {
            // Both columns use weight 1f, so each takes half of the width left after the scaffold
            // padding.
            Column(modifier = Modifier.weight(1f)) {
                MetaInfoCard()
            }
            Column(modifier = Modifier.weight(1f)) {
                RestoreOptionCard()
                RestoreButton()
            }
        }
    }

    @Composable
    private fun MainContentPortrait(values: PaddingValues) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(values)) {
            MetaInfoCard()
            RestoreOptionCard()
            RestoreButton()
        }
    }

    @Composable
    private fun MetaInfoCard() {
        Column {
            Card(modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth()) {
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)) {
                    RestoreInfoLabelAndValue("App", viewModel.title.value)
                    RestoreInfoLabelAndValue(stringResource(StringRes.subtitle), viewModel.subtitle.value)
                    RestoreInfoLabelAndValue(stringResource(StringRes.size), viewModel.sizeText.value)
                }
            }
        }

        // The progress card appears only between the start and the end of a restore; once
        // restoreDone is true, it is hidden again.
        if (viewModel.restoring.value && !viewModel.restoreDone.value) {
            Card(
                modifier = Modifier.padding(8.dp).fillMaxWidth(),
                content = { RestoreOperationCard() }
            )
        }
    }

    @Composable
    private fun RestoreConfirmDialog() {
        // Dismissing or pressing cancel clears importFailed, which removes the dialog because
        // setContent draws it only while that flag is true. Confirming passes this activity to
        // restoreBackup and leaves the flag as it is.
        AlertDialog(
            onDismissRequest = { viewModel.importFailed.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.restoreBackup(this)
                    },
                    content = { DialogConfirmText() }
                )
            },
            dismissButton = {
                Button(
                    onClick = { viewModel.importFailed.value = false },
                    content = { DialogDismissText() }
                )
            },
            icon = { DialogIcon() },
            title = { DialogTitle() },
            text = { DialogText() }
        )
    }

    @Composable
    private fun RestoreInfoLabelAndValue(label: String, value: String) {
        inlineLabelAndValue(label, value, MaterialTheme.typography.labelMedium, MaterialTheme.typography.bodyMedium)
    }

    @Composable
    private fun RestoreOptionCard() {
        Card(modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
                    .padding(8.dp)
            ) {
                // The fourth argument is true only when a backup has been loaded and its matching
                // count is above zero. For example, a result with waypointsCount 0 gives false
                // here. Each toggle callback stores the new value and then calls
                // updateAnySelected, which refreshes the flag that gates the restore button.
                switchWithTextAndDescription(
                    stringResource(StringRes.waypoints),
                    viewModel.shapesStatus.value,
                    viewModel.shapesEnabled.value,
                    viewModel.result.value != null && viewModel.result.value!!.waypointsCount > 0
                ) { viewModel.shapesEnabled.value = it; viewModel.updateAnySelected() }

                // This switch is added only when tracksPresent is set; when it is false, the row
                // is left out entirely rather than shown disabled.
                if (viewModel.tracksPresent.value) {
                    switchWithTextAndDescription(
                        stringResource(StringRes.backup_photos),
                        viewModel.tracksStatus.value,
                        viewModel.tracksEnabled.value,
                        viewModel.result.value != null && viewModel.result.value!!.photosCount > 0
                    ) { viewModel.tracksEnabled.value = it; viewModel.updateAnySelected() }
                }

                switchWithTextAndDescription(
                    stringResource(StringRes.tracks),
                    viewModel.routesStatus.value,
                    viewModel.routesEnabled.value,
                    viewModel.result.value != null && viewModel.result.value!!.tracksCount > 0
                ) { viewModel.routesEnabled.value = it; viewModel.updateAnySelected() }

                switchWithTextAndDescription(
                    stringResource(StringRes.routes),
                    viewModel.waypointsStatus.value,
                    viewModel.waypointsEnabled.value,
                    viewModel.result.value != null && viewModel.result.value!!.routesCount > 0
                ) { viewModel.waypointsEnabled.value = it; viewModel.updateAnySelected() }

                switchWithTextAndDescription(
                    stringResource(StringRes.backup_measurements),
                    viewModel.measurementsStatus.value,
                    viewModel.measurementsEnabled.value,
                    viewModel.result.value != null && viewModel.result.value!!.measurementsCount > 0
                ) { viewModel.measurementsEnabled.value = it; viewModel.updateAnySelected() }

                // Shown only once storageReady is true.
                if (viewModel.storageReady.value) {
                    switchWithTextAndDescription(
                        stringResource(StringRes.backup_shapes),
                        viewModel.photosStatus.value,
                        viewModel.photosEnabled.value,
                        viewModel.result.value != null && viewModel.result.value!!.shapesCount > 0
                    ) { viewModel.photosEnabled.value = it; viewModel.updateAnySelected() }
                }
            }
        }
    }

    @Composable
    private fun RestoreOperationCard() {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(StringRes.restore_running))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }

    @Composable
    private fun RestoreButton() {
        // The button does not restore anything itself; it only raises the flag that opens the
        // confirm dialog. It stays disabled while nothing is selected or while a restore is
        // running, so a second restore cannot be started over a running one.
        Button(
            onClick = { viewModel.importFailed.value = true },
            enabled = viewModel.anySelected.value && !viewModel.restoring.value,
            modifier = Modifier.padding(8.dp)
        ) { Text(stringResource(StringRes.backup_restore)) }
    }

    @Composable
    private fun DialogConfirmText() = Text(stringResource(StringRes.backup_restore))

    @Composable
    private fun DialogDismissText() = Text(stringResource(android.R.string.cancel))

    @Composable
    private fun DialogIcon() = Icon(Icons.Filled.Warning, null)

    @Composable
    private fun DialogTitle() = Text(stringResource(StringRes.backup_restore))

    @Composable
    private fun DialogText() = Text(stringResource(StringRes.restore_confirm))

    /**
     * If launching either picker throws, the exception is logged and its message is shown as a
     * toast, so the screen stays open and the user can try again.
     */
    internal fun launchFilePicker() {
        try {
            // falls back to the built-in file browser when no document picker was launched
            if (!FilePicker.launchDocumentPicker(this, BACKUP_DOCUMENT_REQUEST_CODE)) {
                // The file browser is given a title, a start directory (the app's backup
                // directory) and a file-extension filter through extras. Its result comes back to
                // onActivityResult under FILE_CHOOSE_REQUEST_CODE.
                val i = Intent(this, FileBrowseActivity::class.java)
                i.action = "de.miberen.tilemapview.util.PICK_FILE"
                i.putExtra("com.miberen.filebrowser.TITLETEXT", getString(StringRes.choose_bkup_txt))
                i.putExtra("start.dir", AppHelper.getBackupDir(this).absolutePath)
                i.putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlbackup")
                startActivityForResult(i, FILE_CHOOSE_REQUEST_CODE)
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            Toast.makeText(this@JPCRestoreActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored, as are unknown request codes and a null intent. Both
        // picker paths feed the returned Uri, which may itself be null, into the same
        // loadBackupInfo call.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FILE_CHOOSE_REQUEST_CODE) {
                data?.also { viewModel.loadBackupInfo(this, it.data) }
            } else if (requestCode == BACKUP_DOCUMENT_REQUEST_CODE) {
                data?.also { viewModel.loadBackupInfo(this, it.data) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // Skipped when the activity is recreated, so the billing setup and the backup load are not
        // repeated; the view model still holds the earlier result.
        if (savedInstanceState == null) {
            MapAppSpecificsProvider.get(this).createOverlay(application).apply {
                // Restore is gated on the billing result. OK and FALLBACK both go on to the
                // premium check, while ERROR closes the screen.
                initialize(application, object : BillingTypes.InitListener {
                    override fun onInitResult(result: BillingTypes.InitResult) {
                        when (result.status) {
                            BillingTypes.InitResult.Status.OK, BillingTypes.InitResult.Status.FALLBACK -> {
                                // Only premium users get the intent's data Uri loaded. Anyone else
                                // sees the not-available toast and the activity finishes.
                                if (AppHelper.isPremium(application)) {
                                    intent?.also {
                                        it.data?.also { uri ->
                                            viewModel.loadBackupInfo(this@JPCRestoreActivity, uri)
                                        }
                                    }
                                } else {
                                    // The toast and finish are posted with runOnUiThread, so this
                                    // branch works even if the listener is called off the main
                                    // thread.
                                    runOnUiThread {
                                        Toast.makeText(applicationContext, StringRes.restore_not_available, Toast.LENGTH_SHORT).show()
                                        finish()
                                    }
                                }
                            }

                            BillingTypes.InitResult.Status.ERROR -> {
                                runOnUiThread {
                                    Toast.makeText(this@JPCRestoreActivity, StringRes.restore_not_available, Toast.LENGTH_SHORT).show()
                                    finish()
                                }
                            }
                        }
                    }
                })
            }

            // This load runs right after initialize is called and does not wait for the billing
            // callback. The extra is read with the deprecated untyped getParcelableExtra, hence
            // the suppression.
            if (intent.hasExtra("backup_file_uri")) {
                @Suppress("DEPRECATION") val uri: Uri? = intent.getParcelableExtra("backup_file_uri")
                viewModel.loadBackupInfo(this, uri)
            }
        }

        setContent {
            // Back simply finishes the activity, whatever the restore state.
            BackHandler {
                finish()
            }
            mapAppThemeDayNight(this) {
                Scaffold(
                    floatingActionButton = {
                        ExtendedFloatingActionButton(onClick = { launchFilePicker() }) {
                            Text(stringResource(StringRes.choose_bkup_txt))
                        }
                    }
                ) { padding ->
                    MainContent(padding)
                }
            }

            // The dialog and the done content are drawn after the themed Scaffold, inside the same
            // setContent, and each depends only on its view model flag.
            if (viewModel.importFailed.value) {
                RestoreConfirmDialog()
            }

            if (viewModel.restoreDone.value) {
                // Once restoreDone is true, restoreDoneContent is drawn with this activity in
                // addition to the scaffold above.
                restoreDoneContent(this)
            }
        }
    }

}
