/*
 * Decides which import targets fit a received document and starts the matching import Activity.
 * detectFormats runs on a main-thread scope and moves file inspection and copying to the IO
 * dispatcher. It stores the uri to forward in pendingUri, either the original or a share uri for a
 * cached copy. With exactly one candidate it calls launchImport at once; otherwise it fills
 * importEntries so the UI can offer a choice, and the chosen format comes back through
 * launchImport. launchImport reads pendingUri, so it only forwards a document after detectFormats
 * has set it.
 */
package com.miberen.mapapp.wizard

import com.miberen.mapapp.backup.JPCRestoreActivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import R.PackageChecker
import app.resources.ResourceIdsH
import app.util.AppLog
import app.util.FileUtils2
import app.util.MapImporter
import app.util.SharedFileHelper
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ResourceIds2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Detects which import target(s) are plausible for a received file and
 * launches the appropriate target Activity.
 */
class ImportWizardViewModel : ViewModel() {

    enum class ImportFormat {
        Map, GeoItems, Shape, Shapes, BackupFile;

        fun getLabel(ctx: Context): String = when (this) {
            Map -> ctx.getString(ResourceIds2.labelMap)
            // The GeoItems label joins three strings with ", ", so a UI list shows the three parts
            // together.
            GeoItems -> ctx.getString(ResourceIds2.labelGeoItemsHead) +
                ", " + ctx.getString(ResourceIds2.labelGeoItemsMiddle) + ", " +
                ctx.getString(ResourceIds2.labelGeoItemsTail)
            Shape -> ctx.getString(ResourceIds2.labelShape)
            Shapes -> ctx.getString(ResourceIdsH.labelShapes)
            BackupFile -> ctx.getString(ResourceIds2.labelBackupFile)
        }
    }

    /**
     * Compose state, so a screen observing this list recomposes when detectFormats replaces its
     * contents.
     */
    val importEntries = mutableStateListOf<ImportFormat>()
    val formatState = mutableStateOf<ImportFormat?>(null)

    /**
     * This scope is not tied to the ViewModel, so onCleared cancels it to stop detection or
     * launches still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var pendingUri: Uri? = null

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    fun detectFormats(act: Activity, uri: Uri, allowShapes: Boolean) {
        val ctx = act.applicationContext
        // The PackageChecker result decides whether Shape and Shapes are offered.
        val premium = PackageChecker.isInstalled(act.application)

        scope.launch {
            var realFileInfo: FileUtils2.FileInfo? = null

            val formats = withContext(Dispatchers.IO) {
                realFileInfo = FileUtils2.getFileInfo(ctx, uri)
                // Without file info or an extension, the user is offered both GeoItems and Map.
                val fi = realFileInfo
                    ?: return@withContext listOf(ImportFormat.GeoItems, ImportFormat.Map)
                val ext = FileUtils2.getExtensionFromName(fi.name)
                    ?: return@withContext listOf(ImportFormat.GeoItems, ImportFormat.Map)
                // Branches are tried in order; for "route.KML" with premium true the result is
                // GeoItems and Shapes, so the user gets a choice, while "a.gpx" yields GeoItems
                // alone and launches directly.
                when {
                    ext.equals("gpx", ignoreCase = true) ->
                        listOf(ImportFormat.GeoItems)
                    ext.equals("kml", ignoreCase = true) ->
                        if (premium) listOf(ImportFormat.GeoItems, ImportFormat.Shapes)
                        else listOf(ImportFormat.GeoItems)
                    ext.equals("kmz", ignoreCase = true) ->
                        if (premium) listOf(ImportFormat.GeoItems, ImportFormat.Shapes)
                        else listOf(ImportFormat.GeoItems)
                    premium && (ext.equals("json", ignoreCase = true) ||
                        ext.equals("geojson", ignoreCase = true)) ->
                        listOf(ImportFormat.Shape)
                    premium && ext.equals("zip", ignoreCase = true) ->
                        listOf(ImportFormat.Shapes)
                    ext.equals("atlbackup", ignoreCase = true) ->
                        listOf(ImportFormat.BackupFile)
                    else -> {
                        // Only extensions not matched above reach content sniffing; any recognised
                        // map format yields Map alone.
                        when (MapImporter.detectMapFormat(ctx, uri)) {
                            MapImporter.MapFormat.UNKNOWN -> {
                                if (premium) listOf(ImportFormat.GeoItems, ImportFormat.Shapes)
                                else listOf(ImportFormat.GeoItems)
                            }
                            else -> listOf(ImportFormat.Map)
                        }
                    }
                }
            }

            // Unless disabled, copy the file into the app cache and use a shareable uri for it
            pendingUri = uri
            val fi = realFileInfo
            // The cached copy is made only when allowShapes is false; otherwise the original uri
            // is forwarded.
            if (fi != null && !allowShapes) {
                val tmpFile = withContext(Dispatchers.IO) {
                    val dir = AppHelper.getCacheDir2(ctx)
                    // Taking only the last name segment keeps subfolders out, so "x/y.gpx" becomes
                    // "y.gpx" inside the cache directory.
                    val tmp = File(dir, File(fi.name).name)
                    try {
                        // If the canonical parent differs from the cache directory, as for a name
                        // "..", no copy is made.
                        if (tmp.canonicalFile.parentFile != tmp.parentFile?.canonicalFile) {
                            return@withContext null
                        }
                        val inStream = ctx.contentResolver.openInputStream(uri)
                        if (inStream != null) {
                            FileUtils2.copyStreamToFile(inStream, tmp)
                            tmp
                        } else null
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        null
                    }
                }
                // On any copy failure pendingUri keeps the original uri.
                if (tmpFile != null) {
                    pendingUri = SharedFileHelper.getShareUri(ctx, tmpFile)
                }
            }

            // singleOrNull gives null for two or more formats, and every branch above yields at
            // least one.
            val single = formats.singleOrNull()
            if (single != null) {
                launchImport(act, single)
            } else {
                importEntries.clear()
                importEntries.addAll(formats)
            }
        }
    }

    fun launchImport(act: Activity, explicitImportFormat: ImportFormat) {
        val ctx = act.applicationContext
        scope.launch {
            withContext(Dispatchers.Main) {
                val intent = when (explicitImportFormat) {
                    ImportFormat.GeoItems -> Intent(ctx, ImportGeoDataActivity::class.java)
                    ImportFormat.Shape -> Intent(ctx, ImportShapesActivity::class.java)
                    ImportFormat.Shapes -> Intent(ctx, JPCImportMultipleShapesActivity::class.java)
                    // The backup target receives the uri both as the extra "backup_file_uri" and
                    // as the Intent data.
                    ImportFormat.BackupFile -> Intent(ctx, JPCRestoreActivity::class.java).apply {
                        putExtra("backup_file_uri", pendingUri)
                    }
                    else -> Intent(ctx, AddMapAssistantActivity::class.java)
                }
                intent.data = pendingUri
                act.startActivity(intent)
                // The launching Activity closes once the target has started.
                act.finish()
            }
        }
    }
}
