/*
 * Starts file imports: it opens the system document picker and hands the picked document's uri to
 * ImportSwitchActivity. Each import entry point first passes the AppHelper.isPremium gate, then
 * launches the picker either through a caller-supplied ActivityResultLauncher or through
 * startActivityForResult. On the startActivityForResult path the host Activity must pass its
 * results to onActivityResult and its permission results to onRequestPermissionsResult, where the
 * request codes send control back into this object. The object keeps no state of its own between
 * calls.
 */
package com.miberen.mapapp.wizard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import app.util.ErrorFormatter
import app.util.MimeTypeResolver
import com.miberen.mapapp.AppHelper
import java.io.File

/**
 * Opens the system document picker for file imports and forwards the picked file to
 * [ImportSwitchActivity].
 *
 * The picker methods accept an optional [ActivityResultLauncher]. Pass null to fall back to the
 * deprecated startActivityForResult path; the result then has to be handed to [onActivityResult].
 */
object GeoImportLauncher {

    // -----------------------------------------------------------------------
    // Public entry points
    // -----------------------------------------------------------------------

    fun importGeoItems(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        launchPickerWithMimes(activity, ImportGeoDataActivity.geoItemsFileExtensions(), launcher)
    }

    /**
     * Unlike the other picker entry points, launcher has no default here, so callers must pass it
     * or null explicitly.
     */
    fun importShapeFiles(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>?) {
        launchPickerWithMimes(activity, ImportGeoDataActivity.shapeFileExtensions(), launcher)
    }

    fun importMapFiles(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        launchPickerWithMimes(activity, ImportGeoDataActivity.mapFileExtensions(), launcher)
    }

    fun importBackupFiles(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        launchPickerWithMimes(activity, ImportGeoDataActivity.backupFileExtensions(), launcher)
    }

    /**
     * Order matters: the gate comes first, and if a permission request is raised the picker opens
     * later from onRequestPermissionsResult rather than here.
     */
    fun startImport(activity: FragmentActivity) {
        if (!checkStorageReady(activity)) {
            return
        }
        // A true result means a request is pending, so returning now keeps the picker from opening
        // twice.
        if (requestReadPermission(activity)) {
            return
        }
        openDocumentPicker(activity)
    }

    // -----------------------------------------------------------------------
    // Result + permission handling for Activities using the deprecated path
    // (those without a registered ActivityResultLauncher)
    // -----------------------------------------------------------------------

    fun onActivityResult(
        activity: FragmentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // A cancelled pick or a result without an Intent is reported as unhandled, so the caller
        // can try its own handling.
        if (resultCode != Activity.RESULT_OK || data == null) return false
        val uri = data.data
        when (requestCode) {
            // 9846 is the code launchOpenDocument uses on the startActivityForResult path.
            9846 -> {
                startImportSwitch(activity, uri)
                return true
            }
            // For 9845 the picked file's parent directory is saved before forwarding.
            9845 -> {
                persistLastImportDir(activity, uri)
                startImportSwitch(activity, uri)
                return true
            }
        }
        return false
    }

    fun onRequestPermissionsResult(activity: FragmentActivity, requestCode: Int): Boolean {
        // Only the request code is checked, so the picker opens after this request whether or not
        // the permission was granted.
        if (requestCode == 34587) {
            openDocumentPicker(activity)
            return true
        }
        return false
    }

    // -----------------------------------------------------------------------
    // Shared internals
    // -----------------------------------------------------------------------

    private fun checkStorageReady(activity: FragmentActivity): Boolean {
        // When the check fails the user sees a prompt and the caller stops; nothing is launched.
        if (!AppHelper.isPremium(activity.application)) {
            AppHelper.showPlainPrompt(activity)
            return false
        }
        return true
    }

    /**
     * Returns true only when it had to ask for the permission, with the answer arriving under code
     * 34587.
     */
    private fun requestReadPermission(activity: FragmentActivity): Boolean {
        return if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            false
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                34587
            )
            true
        }
    }

    private fun openDocumentPicker(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        launchOpenDocument(activity, launcher, null)
    }

    /**
     * The resolver's null result is skipped, so the list always holds at least the three fixed
     * types; a resolver returning one type gives four entries.
     */
    private fun buildMimeTypes(mimeTypes: Array<String>): List<String> {
        val result = mutableListOf<String>()
        MimeTypeResolver.mimeTypesFromExtensions(mimeTypes)?.let { result.addAll(it) }
        result.add("application/xml")
        result.add("text/plain")
        result.add("text/xml")
        return result
    }

    /**
     * [mimeTypes] is not applied; the picker always accepts all types.
     */
    private fun launchOpenDocument(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>?,
        mimeTypes: List<String>?
    ) {
        try {
            val pickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
            pickerIntent.type = "*/*"
            if (launcher != null) {
                launcher.launch(pickerIntent)
            } else {
                // Without a launcher the result arrives in the host Activity under code 9846.
                @Suppress("DEPRECATION")
                activity.startActivityForResult(pickerIntent, 9846)
            }
        } catch (ex: Exception) {
            // Any failure while building or starting the picker becomes a long toast instead of
            // propagating.
            Toast.makeText(activity, ErrorFormatter.format(ex), Toast.LENGTH_LONG).show()
        }
    }

    private fun launchPickerWithMimes(
        activity: FragmentActivity,
        mimeTypes: Array<String>,
        launcher: ActivityResultLauncher<Intent>?
    ) {
        // A failed gate check stops the call before any mime types are built.
        if (!checkStorageReady(activity)) return
        launchOpenDocument(activity, launcher, buildMimeTypes(mimeTypes))
    }

    private fun persistLastImportDir(activity: FragmentActivity, uri: Uri?) {
        // The uri and its path must be non-null; for a path "/a/b/c.gpx" the stored value is
        // "/a/b".
        val file = File(uri!!.path!!)
        val localPrefs = activity.getPreferences(Context.MODE_PRIVATE)
        localPrefs.edit {
            putString("last_import_dir", file.parent)
        }
    }

    private fun startImportSwitch(activity: FragmentActivity, uri: Uri?) {
        // The import switch screen: it hands the file to the map, shape or backup import.
        val intent = Intent(activity, ImportSwitchActivity::class.java)
        intent.data = uri
        // The "start_from_app" extra is set on every forward from this object.
        intent.putExtra("start_from_app", true)
        activity.startActivity(intent)
    }
}
