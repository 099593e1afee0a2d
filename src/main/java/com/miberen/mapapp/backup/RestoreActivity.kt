/*
 * Lets the user pick a backup ZIP, shows the details stored in its info entry, and then extracts
 * the chosen database files and photos over the app's own data. onCreate wires the views and asks
 * the billing overlay whether the screen may be used. A file picker result, an intent extra or
 * saved state passes a URI to loadBackupInfo, which reads the info entry on the IO dispatcher and
 * enables one checkbox row per category. The restore button opens a confirm dialog with action 5,
 * and onDialogPositive then runs startRestore. That method extracts the selected entries and shows
 * a result dialog with action 6 or 7, which onDialogNegative turns into a process restart or
 * finish().
 */
package com.miberen.mapapp.backup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.enableEdgeToEdge
import backup.BackupInfo
import app.dialogs.ConfirmDialog
import app.util.AppLog
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.ErrorFormatter
import app.util.FilePicker
import app.util.PhotoHelper
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.BillingTypes
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceConnector
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.ProcessPhoenix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream

/**
 * The [ToolbarActivity] to restore a previous backup
 */
class RestoreActivity : ToolbarActivity(), TrackingServiceConnector.TrackingServiceListener,
    CompoundButton.OnCheckedChangeListener,
    ConfirmDialog.Callback {

    /**
     * Child 1 holds the restore form and child 2 is shown while a background read or extraction
     * runs. onTrackingServiceConnected switches to child 3 when the service state is nonzero.
     */
    private lateinit var viewFlipper: ViewFlipper

    private lateinit var appnameTV: TextView
    private lateinit var versionTV: TextView
    private lateinit var timeTV: TextView

    private lateinit var waypointsCB: CheckBox
    private lateinit var waypointsCBTV: TextView

    private lateinit var waypointPhotosCB: CheckBox
    private lateinit var waypointPhotosCBTV: TextView

    private lateinit var tracksCB: CheckBox
    private lateinit var tracksCBTV: TextView

    private lateinit var routesCB: CheckBox
    private lateinit var routesCBTV: TextView

    private lateinit var restoreBT: Button

    /**
     * Set only by loadBackupInfo once the ZIP's info entry is found. While it is null,
     * startRestore does nothing. It is saved in onSaveInstanceState so the info can be read again
     * after recreation.
     */
    internal var backupUri: Uri? = null

    /**
     * Created in onResume and unbound in onPause, so it is bound only while the activity is in the
     * foreground.
     */
    private var trackingConnector: TrackingServiceConnector? = null

    /**
     * Extract a ZIP stream to a file.
     *
     * @param zIn The ZIP stream.
     * @param dbFile The extract target.
     */
    private fun extractZipToFile(zIn: java.util.zip.ZipInputStream, dbFile: File) {
        // Copies only the current entry, because reads from a ZipInputStream stop at the entry
        // boundary. FileOutputStream truncates an existing target, so the old file is replaced.
        try {
            FileOutputStream(dbFile).use { fos ->
                zIn.copyTo(fos)
            }
        } catch (e: Exception) {
            // On failure the partly written file is deleted and the exception rethrown, so the
            // caller's catch reports the whole restore as failed.
            AppLog.logErrorTagged(e)
            dbFile.delete()
            throw e
        }
    }

    /**
     * Start the restore.
     */
    private fun startRestore() {
        // Without a URI from a successful info read, there is nothing to restore.
        val backupFileUri = backupUri ?: return

        // Choices are read on the main thread before the IO switch. A box that is checked but
        // disabled, because its DB is missing or newer, counts as not chosen.
        val restoreWaypoints = waypointsCB.isEnabled && waypointsCB.isChecked
        val restoreWaypointPhotos = waypointPhotosCB.isEnabled && waypointPhotosCB.isChecked
        val restoreTracks = tracksCB.isEnabled && tracksCB.isChecked
        val restoreRoutes = routesCB.isEnabled && routesCB.isChecked
        val photosDir = PhotoHelper.getPhotosDir(applicationContext)

        // The coroutine runs on Main so the flipper and dialog can be touched; only the stream
        // work moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            viewFlipper.displayedChild = 2
            // success is true only if every entry was walked without an exception. Files already
            // extracted before a failure stay in place.
            val success = withContext(Dispatchers.IO) {
                try {
                    (contentResolver.openInputStream(backupFileUri) ?: throw FileNotFoundException(backupFileUri.toString())).use { inStream ->
                        ZipInputStream(inStream).use { zIn ->
                            var entry = zIn.nextEntry
                            while (entry != null) {
                                val entryName = entry.name
                                // Only the three exact DB entry names map to a flag; any other
                                // name falls through to the photo check. For example, the
                                // TRACKS_DB entry with tracks unchecked is skipped.
                                val restoreEntry = when (entryName) {
                                    BackupInfo.WAYPOINTS_DB -> restoreWaypoints
                                    BackupInfo.TRACKS_DB -> restoreTracks
                                    BackupInfo.ROUTES_DB -> restoreRoutes
                                    else -> false
                                }
                                if (restoreEntry) {
                                    // The entry name is also the target database name, so the
                                    // app's own database of that name is overwritten.
                                    extractZipToFile(zIn, getDatabasePath(entryName))
                                } else if (restoreWaypointPhotos && !entry.isDirectory && entryName.startsWith(BackupInfo.PHOTOS_DIR)) {
                                    // Photo paths are flattened to their last segment, so an entry
                                    // ending in a/b.jpg lands as b.jpg directly in the photos
                                    // directory. Two entries with the same file name overwrite
                                    // each other.
                                    extractZipToFile(zIn, File(photosDir, File(entryName).name))
                                }
                                entry = zIn.nextEntry
                            }
                        }
                    }
                    true
                } catch (e: Exception) {
                    AppLog.logErrorTagged(e)
                    false
                }
            }
            // Back to the form before the result dialog appears.
            viewFlipper.displayedChild = 1

            val dialog = ConfirmDialog()
            dialog.arguments = Bundle().apply {
                // Action 6 (success) makes onDialogNegative restart the process, and 7 (failure)
                // finishes the activity. Only the negative button is shown, labelled OK, so one of
                // these two paths always runs.
                putInt("action", if (success) 6 else 7)
                putString("msg", getString(if (success) ResourceIds2.restore_finished else StringRes.error))
                putBoolean("bt.pos.visible", false)
                putString("bt.neg.txt", getString(android.R.string.ok))
            }
            DialogHelper.showDialogSafely(this@RestoreActivity, dialog)
        }
    }

    /**
     * Load/read the meta info of the backup file in a background thread (coroutine).
     * In case of an error the UI gets updated to show the error.
     *
     * @param backupUri The backup file URI.
     */
    private fun loadBackupInfo(backupUri: Uri?) {
        // Child 2 stays visible if the URI is null, because the method returns before switching
        // back.
        viewFlipper.displayedChild = 2

        if (backupUri == null) {
            return
        }

        // Written inside the IO block and read on Main only after withContext returns, so the two
        // accesses never overlap.
        var readError: Exception? = null

        CoroutineScope(Dispatchers.Main).launch {
            val backupInfo = withContext(Dispatchers.IO) {
                try {
                    // If openInputStream returns null, the result is null with no error, so the
                    // form stays unfilled and no dialog appears.
                    contentResolver.openInputStream(backupUri)?.use { inStream ->
                        ZipInputStream(inStream).use { zIn ->
                            var info: BackupInfo? = null
                            var entry = zIn.nextEntry
                            while (entry != null) {
                                // The scan stops at the first info entry. If there is none, info
                                // stays null and backupUri keeps its earlier value.
                                if (entry.name == BackupInfo.INFO_FILE) {
                                    info = BackupInfo(readStreamText(zIn))
                                    // backupUri is set as soon as the entry exists, before isValid
                                    // is checked below.
                                    this@RestoreActivity.backupUri = backupUri
                                    break
                                }
                                entry = zIn.nextEntry
                            }
                            info
                        }
                    }
                } catch (e: Exception) {
                    readError = e
                    null
                }
            }

            viewFlipper.displayedChild = 1

            // Invalid info leaves the form untouched and raises no error dialog.
            backupInfo?.let { bi ->
                if (bi.isValid) {
                    val res = resources

                    appnameTV.text = bi.appName
                    versionTV.text = "${bi.versionName} (${bi.versionCode})"
                    timeTV.text = DateFormatter.formatDateTime(bi.backupTime)

                    // The literal is passed as the current waypoint DB version. A backup reporting
                    // version 15 would disable the row and show "DB versions not matching (15 >
                    // 14)".
                    updateOptionRow(
                        waypointsCB, waypointsCBTV,
                        bi.waypointsDBPresent, 14, bi.waypointsDBVersion,
                        res.getQuantityString(
                            StyleResourceIds.waypoints,
                            bi.waypointCount,
                            bi.waypointCount
                        )
                    )

                    updateOptionRow(
                        tracksCB,
                        tracksCBTV,
                        bi.tracksDBPresent,
                        12,
                        bi.tracksDBVersion,
                        res.getQuantityString(
                            StyleResourceIds.tracks,
                            bi.trackCount,
                            bi.trackCount
                        )
                    )

                    updateOptionRow(
                        routesCB,
                        routesCBTV,
                        bi.routesDBPresent,
                        12,
                        bi.routesDBVersion,
                        res.getQuantityString(
                            StyleResourceIds.routes,
                            bi.routeCount,
                            bi.routeCount
                        )
                    )

                    // The photo row checks only presence, with no version test, and its checkbox
                    // does not feed updateRestoreButtonState.
                    waypointPhotosCB.isEnabled = bi.photosPresent
                    waypointPhotosCBTV.isEnabled = bi.photosPresent
                    waypointPhotosCBTV.text = res.getQuantityString(
                        StyleResourceIds.photos,
                        bi.photoCount,
                        bi.photoCount
                    )

                    // Recomputed here because setting isEnabled does not fire onCheckedChanged.
                    updateRestoreButtonState()
                }
            }

            // The error dialog gets action 7, so dismissing it through the negative button
            // finishes the activity.
            readError?.let {
                val msg = ErrorFormatter.getErrorMessage(it)
                val dialogHelper = DialogHelper
                val dialog = dialogHelper.createTitledDialog(getString(StringRes.error), msg)

                dialog.arguments?.putInt("action", 7)
                dialogHelper.showDialogSafely(this@RestoreActivity, dialog)
            }
        }
    }

    /**
     * Read a stream to a string.
     *
     * @param inputStream The stream to read.
     * @return The read string.
     */
    private fun readStreamText(inputStream: InputStream): String {
        // Lines are appended without separators, so line breaks are dropped before BackupInfo
        // parses the text. The reader uses the platform default charset.
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(inputStream)).lineSequence().forEach {
            sb.append(it)
        }

        return sb.toString()
    }

    /**
     * Open the file picker. If the document picker is not launched the
     * [FileBrowseActivity] is used.
     *
     * @see FileBrowseActivity
     */
    private fun openFilePicker() {
        // Request code 2 is used for the document picker and 1 for the FileBrowseActivity
        // fallback. onActivityResult accepts both. Any exception is shown as a toast instead of
        // propagating.
        try {
            if (!FilePicker.launchDocumentPicker(this, 2)) {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.action = "de.miberen.tilemapview.util.PICK_FILE"
                intent.putExtra("com.miberen.filebrowser" + ".TITLETEXT", getString(ResourceIds2.restore))
                intent.putExtra("start.dir", AppHelper.getBackupDir(this).absolutePath)
                intent.putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlbackup")
                startActivityForResult(intent, 1)
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Helper to update a checkbox + a description. In case the backup DB file is missing or the
     * backup DB version is newer than the current DB version the checkbox gets not enabled.
     *
     * @param cb The [CheckBox] to update.
     * @param tv The [TextView] for the text description of the checkbox.
     * @param dbFilePresent true if the backup contains DB data.
     * @param curDBVersion The currently used DB version.
     * @param backupDBVersion The backup DB version.
     * @param itemCountText The item count text.
     */
    private fun updateOptionRow(
        cb: CheckBox,
        tv: TextView,
        dbFilePresent: Boolean,
        curDBVersion: Int,
        backupDBVersion: Int,
        itemCountText: String,
    ) {
        // A row is usable only if the DB file is present and the backup version is not above the
        // current one. For example, current 12 with backup 12 is enabled, and with backup 13 it is
        // disabled.
        cb.isEnabled = dbFilePresent && curDBVersion >= backupDBVersion
        // A disabled box keeps its checked state, which is harmless because startRestore and
        // updateRestoreButtonState both test isEnabled as well.
        if (!cb.isEnabled) {
            if (!dbFilePresent) {
                tv.text = "DB file not present."
            } else if (curDBVersion < backupDBVersion) {
                tv.text = "DB versions not matching ($backupDBVersion > $curDBVersion)"
            }
        } else {
            tv.text = itemCountText
        }
    }

    private fun updateRestoreButtonState() {
        // The button needs at least one enabled and checked DB row. Photos alone do not enable it.
        restoreBT.isEnabled = (waypointsCB.isEnabled && waypointsCB.isChecked) ||
                (tracksCB.isEnabled && tracksCB.isChecked) ||
                (routesCB.isEnabled && routesCB.isChecked)
    }

    override fun onDialogDismissed(actionCode: Int) {
        // nop
    }

    override fun onDialogCancelled(actionCode: Int) {
        // nop
    }

    override fun onTrackingServiceConnected(service: TrackingService.TrackingBinder) {
        try {
            // Any nonzero state replaces the form with child 3, so a restore cannot be started
            // from there. A RemoteException is only logged.
            if (service.state != 0) {
                viewFlipper.displayedChild = 3
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTagged(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both picker request codes lead to the same info load. Cancelled picks and null data are
        // ignored.
        if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2) && data != null) {
            loadBackupInfo(data.data)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        updateRestoreButtonState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIdTable.activity_restore)

        // Insets are applied to the content root only when the helper reports edge-to-edge mode.
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(rootView)
            enableEdgeToEdge()
        }

        viewFlipper = findViewById(ResourceIds.viewflipper)
        appnameTV = findViewById(ResourceIds.tv_appname)
        versionTV = findViewById(ResourceIds.tv_version)
        timeTV = findViewById(ResourceIds.tv_time)

        waypointsCB = findViewById(ResourceIds.cb_waypoints)
        waypointsCB.setOnCheckedChangeListener(this)

        waypointPhotosCB = findViewById(ResourceIds.cb_waypoint_photos)
        waypointPhotosCB.setOnCheckedChangeListener(this)

        tracksCB = findViewById(ResourceIds.cb_tracks)
        tracksCB.setOnCheckedChangeListener(this)

        routesCB = findViewById(ResourceIds.cb_routes)
        routesCB.setOnCheckedChangeListener(this)

        waypointsCBTV = findViewById(ResourceIds.tv_waypoints)
        waypointPhotosCBTV = findViewById(ResourceIds.tv_waypoint_photos)
        // When photos are not supported, the row is hidden but its checkbox still exists, so
        // startRestore still reads its state.
        if (!resources.getBoolean(AppResources.waypoint_photos_supported)) {
            waypointPhotosCB.visibility = View.GONE
            waypointPhotosCBTV.visibility = View.GONE
        }

        tracksCBTV = findViewById(ResourceIds.tv_tracks)
        routesCBTV = findViewById(ResourceIds.tv_routes)

        findViewById<Button>(ResourceIds.bt_select_file).setOnClickListener {
            openFilePicker()
        }

        restoreBT = findViewById(ResourceIds.bt_restore)
        // Action 5 is the code onDialogPositive checks before calling startRestore.
        restoreBT.setOnClickListener {
            val bundle = Bundle().apply {
                putInt("action", 5)
                putString("msg", getString(ResourceIds2.restore_confirm))
                putString("bt.pos.txt", getString(ResourceIds2.restore))
            }
            val d = ConfirmDialog()
            d.arguments = bundle
            DialogHelper.showDialogSafely(this, d)
        }

        // Only on first creation. On recreation, onRestoreInstanceState reloads from the saved URI
        // instead.
        if (savedInstanceState == null) {
            val provider = MapAppSpecificsProvider.get(this)
            val overlay = provider.createOverlay(application)
            // An ERROR result, or a non-premium user after FALLBACK or OK, shows a toast and
            // finishes. A premium user gets the intent's data URI loaded.
            overlay.initialize(application, object : BillingTypes.InitListener {
                override fun onInitResult(initResult: BillingTypes.InitResult) {
                    when (initResult.status) {
                        BillingTypes.InitResult.Status.ERROR -> runOnUiThread {
                            Toast.makeText(
                                this@RestoreActivity,
                                ResourceIds2.not_available,
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                        }

                        BillingTypes.InitResult.Status.FALLBACK, BillingTypes.InitResult.Status.OK -> if (AppHelper.isPremium(application)) {
                            this@RestoreActivity.intent?.data?.let {
                                loadBackupInfo(it)
                            }
                        } else runOnUiThread {
                            Toast.makeText(
                                this@RestoreActivity.applicationContext,
                                ResourceIds2.not_available,
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                        }
                    }
                }
            })

            // The same key is used for the saved-state URI in onSaveInstanceState.
            if (intent.hasExtra("backup_file_uri")) {
                loadBackupInfo(intent.getParcelableExtra("backup_file_uri"))
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the connector created in onResume, so each resume makes a fresh connection.
        trackingConnector?.unbind()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Views come back empty after recreation, so the info is read from the ZIP again.
        if (savedInstanceState.containsKey("backup_file_uri")) {
            loadBackupInfo(savedInstanceState.getParcelable("backup_file_uri"))
        }
    }

    override fun onResume() {
        super.onResume()

        trackingConnector = TrackingServiceConnector(this, this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Nothing is stored until an info entry has been found, so a fresh screen is not reloaded.
        backupUri?.let {
            outState.putParcelable("backup_file_uri", backupUri)
        }
    }

    override fun onDialogPositive(actionCode: Int, data: Intent?) {
        if (actionCode == 5) {
            startRestore()
        }
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {
        // After a successful restore, the whole process restarts so every component opens the
        // restored files from scratch.
        if (actionCode == 6) {
            ProcessPhoenix.restart(this)
        } else if (actionCode == 7) {
            finish()
        }
    }

    /**
     * Forwards to the private helpers so code outside this class can reuse them with an activity
     * instance.
     */
    companion object {
        /** Read a stream to a string (for `readBackupInfo`). */
        fun readStreamText(activity: RestoreActivity, inputStream: InputStream): String = activity.readStreamText(inputStream)

        /** Extract the current zip entry to [dbFile] (for `restoreBackupZip`). */
        fun restoreZipEntry(activity: RestoreActivity, zIn: ZipInputStream, dbFile: File) = activity.extractZipToFile(zIn, dbFile)
    }
}
