/*
 * Lets an activity pick a file, either with an in-app file browser or the system document picker,
 * and hands the result back as a PickedFile. startPicker stores the request code, options and
 * target directory in fields that onActivityResult and onRequestPermissionsResult read later.
 * startPicker must therefore run first, and the host activity must forward both callbacks. Below
 * Android Q it first asks for storage read permission and replays the same call once that is
 * granted. A document picked while a target directory is set is copied into it on the IO
 * dispatcher before the callback runs on the main thread.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Default logic for picking a file
 *
 * The internal file browser is used on Android 9 and lower or when the options ask for it.
 * All other cases use the system document picker; if a target directory is given, the
 * picked document is copied into it.
 */
class FilePicker {

    private var requestCode = 0
    private var options: PickerOptions? = null
    private var targetDir: File? = null

    /**
     * True only when the document picker was started with a target directory; onActivityResult
     * then copies the content instead of converting the Uri to a File.
     */
    private var pickFromDocuments = false

    class PickerOptions {
        var useFileBrowser = false
        var startDir: String? = null
        var title: String? = null
        var extensions: Array<String>? = null
        var hint: String? = null
    }

    /**
     * Holds either the resulting file or the exception that prevented it.
     */
    class PickedFile(val file: File? = null, private val error: Exception? = null)

    companion object {
        /**
         * Works without instance state: it does not set requestCode, and it always returns true
         * once the intent is started. The title goes into the intent and is also shown as a long
         * toast.
         */
        fun launchDocumentPicker(
            activity: Activity,
            requestCode: Int,
            mimeType: String = "*/*",
            title: String? = null
        ): Boolean {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                title?.let { putExtra(Intent.EXTRA_TITLE, it) }
            }
            activity.startActivityForResult(intent, requestCode)
            title?.let {
                Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
            }
            return true
        }
    }

    private suspend fun copyToTargetDir(input: InputStream, name: String): PickedFile = withContext(Dispatchers.IO) {
        var picked: PickedFile
        try {
            // File(name).name drops any directory parts of the display name; the canonical check
            // then rejects a name that still resolves outside targetDir. For example, ".." points
            // at targetDir's parent, whose own parent is not baseDir, so it throws.
            val targetFile = File(targetDir, File(name).name)
            val baseDir = targetDir?.canonicalFile
            if (baseDir != null && targetFile.canonicalFile.parentFile != baseDir) {
                throw IOException("Invalid file name: $name")
            }
            FileUtils2.copyStreamToFile(input, targetFile)
            picked = PickedFile(targetFile)
        } catch (e: Exception) {
            // Any failure, including the name check, is logged and returned as a PickedFile with
            // the error instead of being thrown.
            AppLog.e(e)
            picked = PickedFile(error = e)
        }
        picked
    }

    fun onActivityResult(
        ctx: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        cb: (PickedFile?) -> Unit
    ) {
        // Cancelled or empty results report null. A result whose requestCode differs from the
        // stored one gets no callback at all.
        if (resultCode != Activity.RESULT_OK || data == null) {
            cb(null)
            return
        }

        if (requestCode == this.requestCode) {
            val uri = data.data ?: run {
                cb(null)
                return
            }

            if (!pickFromDocuments) {
                val f = FileUtils2.toFile(uri)
                cb(PickedFile(f))
            } else {
                // The display name is needed to name the copy, so a Uri without one is reported as
                // null.
                val name = FileUtils2.getDisplayName(ctx, uri) ?: run {
                    cb(null)
                    return
                }
                Toast.makeText(
                    ctx, name, Toast.LENGTH_SHORT
                ).show()

                val scope = CoroutineScope(Dispatchers.Main)
                // The stream is opened on the calling thread, so a missing stream can be reported
                // with null before any coroutine starts.
                val input = ctx.contentResolver.openInputStream(uri) ?: run {
                    cb(null)
                    return
                }

                // The copy runs on Dispatchers.IO inside copyToTargetDir, and the callback
                // switches back to Main, so cb always runs on the main thread.
                scope.launch {
                    val picked = copyToTargetDir(input, name)
                    withContext(Dispatchers.Main) {
                        cb(picked)
                    }
                }
            }
        }
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        @Suppress("UNUSED_PARAMETER") permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked. A denial ends the flow without calling any
        // picker callback.
        if (grantResults.isEmpty()) {
            return
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == this.requestCode) {
                // Replays startPicker with the values stored by the interrupted call.
                startPicker(
                    activity, this.requestCode, options, targetDir
                )
            }
        }
    }

    /**
     * Start the selected picker implementation to pick a file.
     *
     * @param activity Activity to use
     * @param requestCode Request code to use
     * @param options Options, defaults to null
     * @param targetDir Directory a picked document is copied to, defaults to null
     */
    fun startPicker(
        activity: Activity, requestCode: Int, options: PickerOptions? = null, targetDir: File? = null
    ) {
        val ctx = activity.applicationContext
        // Stored before the permission check so onRequestPermissionsResult can replay the same
        // request after a grant.
        this.targetDir = targetDir
        this.requestCode = requestCode
        this.options = options
        val sdkVersion = Build.VERSION.SDK_INT
        // Below Q the file browser reads storage directly, so read permission must be granted
        // first; the permission request reuses the picker's requestCode.
        if (sdkVersion < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode
                )
                return
            }
        }

        // The in-app browser is used below Q or when options ask for it; otherwise the system
        // document picker is used.
        if (options?.useFileBrowser == true || sdkVersion < Build.VERSION_CODES.Q) {
            Intent(ctx, FileBrowseActivity::class.java).also { intent ->
                intent.action = "de.miberen.tilemapview.util.PICK_FILE"
                options?.let {
                    intent.putExtra(
                        "start.dir",
                        it.startDir ?: ctx.getExternalFilesDir(null)
                    )
                    it.title?.also { s ->
                        intent.putExtra("com.miberen.filebrowser.TITLETEXT", s)
                    }
                    it.extensions?.also { files ->
                        intent.putExtra(
                            "de.miberen.tilemapview.util.FILEEXT_ARRAY",
                            files
                        )
                        // The allowed extensions are passed as an array and also joined into the
                        // hint text.
                        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", TextUtils2.join(files))
                    }
                }
                activity.startActivityForResult(intent, requestCode)
            }
        } else {
            // Set on every document-picker launch, so a picker started without targetDir returns
            // the Uri converted to a File.
            pickFromDocuments = targetDir != null
            try {
                Intent(Intent.ACTION_OPEN_DOCUMENT).also { intent ->
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    activity.startActivityForResult(intent, requestCode)
                }
            } catch (e: Exception) {
                AppLog.e(e)
                Toast.makeText(
                    activity,
                    "No file explorer installed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
