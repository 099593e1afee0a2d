/*
 * Holds the export settings a dialog fills in (mode, selected ids, cached waypoints, format,
 * zipped flag) and runs the export when export() is called. With zipped set, the data is written
 * to an app directory for the mode. On Android Q and later it is also copied into public Downloads
 * through MediaStore, and an ExportResultDialog then shows the result. Otherwise the data is
 * written to the shared directory, or turned into text, and handed to the system share flow. Both
 * paths do the disk and database work on Dispatchers.IO and return to Main for UI. Failures are
 * logged and shown as a short toast.
 */
package app.dialogs

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import app.db.MeasurementDb
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.util.AppLog
import app.util.DialogHelper
import app.util.ErrorFormatter
import app.util.SharedFileHelper
import app.util.ShareUrlBuilder
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteListenerSource
import com.miberen.mapapp.TextHelper
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class ExportViewModel : ViewModel() {

    // 0: waypoints, 2: tracks, 3: routes, 10: shapes, 11: recorded items
    var mode: Int = 0
    /**
     * Ids of the items to export. A null value makes every mode except 0 produce no description
     * and no export. Mode 11 reads only the first id.
     */
    var selectedIds: LongArray? = null
    /**
     * Only mode 0 reads this list, through resolveItems. When it holds entries, they are used
     * instead of loading waypoints by selectedIds.
     */
    val cachedItems = ArrayList<WayPoint>()
    /**
     * The possible choices for the current mode and zipped flag come from getAvailableFormats.
     */
    var format: FileShareHelper.ExportFormat = FileShareHelper.ExportFormat.GPX
    var zipped: Boolean = false

    /**
     * Returns at once, because each path launches its own coroutine. Results arrive later as a
     * dialog, a share flow or a toast.
     */
    fun export(activity: FragmentActivity, exportName: String) {
        if (zipped) exportToAppDir(activity, exportName)
        else exportToPickedFile(activity, exportName)
    }

    /**
     * TEXT is offered for waypoints only when not zipped, because only exportToPickedFile turns
     * TEXT into shared text. For example, mode 3 gives GPX, KML and KMZ, while an unknown mode
     * such as 1 gives an empty list.
     */
    fun getAvailableFormats(): List<FileShareHelper.ExportFormat> {
        return when (mode) {
            0 -> {
                if (zipped) WayPointRepository.exportFormats
                else {
                    // Copies into a new list so that appending TEXT leaves the repository's own
                    // format list unchanged.
                    val list = ArrayList(WayPointRepository.exportFormats)
                    list.add(FileShareHelper.ExportFormat.TEXT)
                    list
                }
            }
            2, 3 -> {
                listOf(
                    FileShareHelper.ExportFormat.GPX,
                    FileShareHelper.ExportFormat.KML,
                    FileShareHelper.ExportFormat.KMZ
                )
            }
            10 -> {
                listOf(
                    FileShareHelper.ExportFormat.GEOJSON,
                    FileShareHelper.ExportFormat.KML
                )
            }
            11 -> {
                listOf(FileShareHelper.ExportFormat.KML)
            }
            else -> emptyList()
        }
    }

    /**
     * Loads the selected items synchronously on the calling thread and builds a label from them.
     * Any null along the way (no ids, a lookup returning null, an unknown mode) falls through to
     * the elvis at the end and yields the no-items text.
     */
    fun getDescription(ctx: Context): String {
        return when (mode) {
            0 -> {
                val items = resolveItems(ctx)
                // Mode 0 returns early here, so a null waypoint list never reaches buildItemLabel.
                if (items == null) return ctx.getString(R.string.dlg_no_items_to_share)
                FileShareHelper.buildItemLabel(
                    ctx.getString(R.string.waypoints),
                    ctx.getString(R.string.poiitem_title),
                    items
                )
            }

            2 -> {
                selectedIds?.let { ids ->
                    (TrackDatabase.getOrCreate(ctx)).getTrackInfos(ids)?.let { infos ->
                        FileShareHelper.buildItemLabel(
                            ctx.getString(R.string.tracks),
                            ctx.getString(R.string.track_info),
                            infos
                        )
                    }
                }
            }

            3 -> {
                selectedIds?.let { ids ->
                    RouteDatabase.getOrCreate(ctx).getRoutesByIdArray(ids)?.let { infos ->
                        FileShareHelper.buildItemLabel(
                            ctx.getString(R.string.routes),
                            ctx.getString(R.string.route_info),
                            infos
                        )
                    }
                }
            }

            10 -> {
                selectedIds?.let { ids ->
                    val infos = (ShapeStore.getOrCreate(ctx)).findItems(ids)
                    FileShareHelper.buildItemLabel(
                        ctx.getString(R.string.shape),
                        ctx.getString(R.string.shape_info),
                        infos
                    )
                }
            }

            11 -> {
                // Describes a single recorded item, the first id. first() throws on an empty
                // array, so this branch expects at least one id.
                selectedIds?.let { ids ->
                    (MeasurementDb.getOrCreate(ctx)).findById(
                        ids.first()
                    )?.let { item ->
                        FileShareHelper.buildItemLabel(
                            ctx.getString(R.string.recorder_item),
                            ctx.getString(R.string.recorder_item),
                            listOf(item)
                        )
                    }
                }
            }

            else -> null
        } ?: ctx.getString(R.string.dlg_no_items_to_share)
    }

    /**
     * Chooses the message by the zipped flag, matching the path export() will take, and fills in
     * the item-kind name.
     */
    fun getConfirmMessage(ctx: Context): String {
        val itemName = getItemName(ctx)
        return if (zipped) {
            ctx.getString(R.string.zipped_export_confirm, itemName)
        } else {
            ctx.getString(R.string.export_pick_confirm, itemName)
        }
    }

    /** The name of the exported kind of item. */
    fun getItemName(ctx: Context): String {
        return when (mode) {
            0 -> ctx.getString(R.string.waypoints)
            2 -> ctx.getString(R.string.tracks)
            3 -> ctx.getString(R.string.routes)
            10 -> ctx.getString(R.string.shape)
            11 -> ctx.getString(R.string.recorder_item)
            else -> ctx.getString(R.string.item)
        }
    }

    /**
     * Mode 0 has no provider, because waypoints go through WayPointRepository instead. Unknown
     * modes also return null.
     */
    private fun getProviderForMode(context: Context, mode: Int): RouteListenerSource? {
        return when (mode) {
            2 -> TrackDatabase.getOrCreate(context)
            3 -> RouteDatabase.getOrCreate(context)
            10 -> ShapeStore.getOrCreate(context)
            11 -> MeasurementDb.getOrCreate(context)
            else -> null
        }
    }

    /**
     * ifEmpty returns cachedItems when it has entries and only queries the repository otherwise.
     * The result can be null.
     */
    private fun resolveItems(context: Context): List<WayPoint>? {
        return cachedItems.ifEmpty {
            WayPointRepository.getOrCreate(context).getWayPointsByIds(selectedIds)
        }
    }

    /**
     * Modes 0, 11 and any other mode not listed fall to the waypoints directory.
     */
    private fun exportToAppDir(activity: FragmentActivity, exportName: String) {
        val context = activity.applicationContext
        val destDir = when (mode) {
            2 -> AppHelper.getTracksDir(context)
            3 -> AppHelper.getRoutesDir(context)
            10 -> AppHelper.getShapesDir(context)
            else -> AppHelper.getWaypointsDir(context)
        }
        // Uses a new Main scope rather than one owned by the view model, so the job is not
        // cancelled when the view model is cleared.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val result = ExportResult()
                if (mode == 0) {
                    // A null or empty item list returns a blank result, which later shows neither
                    // a dialog nor a toast.
                    val items = resolveItems(context) ?: return@withContext result
                    if (items.isEmpty()) return@withContext result
                    try {
                        val repo = WayPointRepository.getOrCreate(context)
                        val file = repo.writeExportFile(
                            context, format, destDir, exportName, items
                        )
                        // MediaStore.Downloads exists only from Q on. On older versions just the
                        // file is kept and shown later via Uri.fromFile.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // This call comes before result.file is set. If it throws, the file is
                            // never reported, and the catch turns the case into an error toast.
                            result.uri = insertDownload(context, file)
                        }
                        result.file = file
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        result.error = e
                    }
                } else {
                    // For unknown modes the provider is null, and the blank result produces no UI
                    // at all.
                    val provider = getProviderForMode(context, mode)
                    if (provider != null) {
                        try {
                            val ids = selectedIds
                            if (ids != null) {
                                val file = provider.exportData(
                                    context,
                                    format,
                                    destDir,
                                    exportName,
                                    ids
                                )
                                // A null file from exportData likewise leads to no dialog and no
                                // toast.
                                if (file != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        result.uri = insertDownload(context, file)
                                    }
                                    result.file = file
                                }
                            }
                        } catch (e: Exception) {
                            AppLog.logError(e)
                            result.error = e
                        }
                    }
                }
                result
            }
            // Outcomes are checked in order: a Downloads uri, then a plain file, then an error. On
            // Q, a null return from insertDownload therefore falls to the file-uri branch.
            val uri = result.uri
            if (uri != null) {
                val dlg = ExportResultDialog()
                val args = Bundle().apply {
                    putParcelable("furi", uri)
                    // The absolute path is passed along only when a file exists, which is always
                    // the case when the uri is set here.
                    result.file?.let { putString("cPath", it.absolutePath) }
                }
                dlg.arguments = args
                DialogHelper.showDialogSafely(activity, dlg)
            } else if (result.file != null) {
                val dlg = ExportResultDialog()
                dlg.arguments = Bundle().apply {
                    putParcelable("furi", Uri.fromFile(result.file))
                }
                DialogHelper.showDialogSafely(activity, dlg)
            } else {
                result.error?.let { e ->
                    showToast(context, e)
                }
            }
        }
    }

    // Copies the file into the public Downloads folder via MediaStore
    private fun insertDownload(context: Context, file: File): Uri? {
        // The target is Downloads/ followed by the export_folder string on the primary external
        // volume.
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relPath = Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.export_folder)
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, relPath)
            // IS_PENDING set to 1 keeps the entry hidden from other apps until the bytes are
            // written. It is cleared to 0 after the write.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values)
        if (uri != null) {
            resolver.openFileDescriptor(uri, "w").use { pfd ->
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(file.readBytes())
            }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return uri
    }

    /**
     * Writes into the shared directory and hands the result to the share flow. Nothing is copied
     * into Downloads.
     */
    private fun exportToPickedFile(activity: Activity, exportName: String) {
        val destDir = SharedFileHelper.getSharedDir(activity)
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        if (mode == 0) {
            coroutineScope.launch {
                val result = withContext(Dispatchers.IO) {
                    val result = ExportResult()
                    val items = resolveItems(activity) ?: return@withContext result
                    if (items.isEmpty()) return@withContext result
                    val repo = WayPointRepository.getOrCreate(activity)
                    // TEXT and APPLINK produce a string stored in displayName and write no file.
                    // All other formats go through writeExportFile.
                    when (format) {
                        FileShareHelper.ExportFormat.TEXT -> {
                            result.displayName = WayPointRepository.buildShareText(activity, items)
                        }

                        FileShareHelper.ExportFormat.APPLINK -> {
                            result.displayName = ShareUrlBuilder().buildUrl(items)
                        }

                        else -> {
                            // Only the file write is guarded here. The text branches run without a
                            // try.
                            try {
                                result.file = repo.writeExportFile(
                                    activity, format, destDir, exportName, items
                                )
                            } catch (e: Exception) {
                                AppLog.logError(e)
                                result.error = e
                            }
                        }
                    }
                    result
                }
                val file = result.file
                val text = result.displayName
                val error = result.error
                // The file takes precedence over text, and text over an error. With none of the
                // three set, as when items are empty, nothing happens.
                if (file != null) {
                    val name = file.name
                    // Uses the trimmed file name as the share title, falling back to the waypoints
                    // string when the name is blank.
                    val title = if (name.isNotBlank()) name.trim() else activity.getString(
                        R.string.waypoints
                    )
                    SharedFileHelper.shareFile(activity, file, null, title)
                } else if (text != null) {
                    // The subject is built as export_folder, then ": ", then the fallback share
                    // text, and the export text is the body.
                    FileShareHelper.shareText(
                        activity, "",
                        TextHelper.appendSuffixes(
                            activity.getString(R.string.export_folder),
                            ": ",
                            TextHelper.getStringWithSuffix(activity, R.string.share_text_fallback)
                        ), text
                    )
                } else if (error != null) {
                    showToast(activity, error)
                }
            }
        } else {
            // With no provider (mode 0 is handled above, unknown modes here), no coroutine is
            // launched at all.
            getProviderForMode(activity, mode)?.let { provider ->
                coroutineScope.launch {
                    // Here the try wraps withContext, so an exception from exportData is caught
                    // back on Main and shown as a toast directly.
                    val file = try {
                        withContext(Dispatchers.IO) {
                            selectedIds?.let { ids ->
                                provider.exportData(activity, format, destDir, exportName, ids)
                            }
                        }
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        showToast(activity, e)
                        null
                    }
                    file?.let { f ->
                        val title = f.name.let { if (it.isNotBlank()) it.trim() else getConfirmMessage(activity) }
                        SharedFileHelper.shareFile(activity, f, null, title)
                    }
                }
            }
        }
    }

    /**
     * Carries the outcome from the IO block to the Main thread. Each field is set independently,
     * and uri is set only on Q and later.
     */
    private class ExportResult(var file: File? = null) {
        var uri: Uri? = null
        var displayName: String? = null
        var error: Exception? = null
    }

    private fun showToast(context: Context, e: Exception) {
        // ErrorFormatter turns the exception into user-facing text, shown briefly.
        Toast.makeText(context, ErrorFormatter.format(e, context), Toast.LENGTH_SHORT).show()
    }
}
