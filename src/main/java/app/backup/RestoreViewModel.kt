/*
 * Drives a restore screen for zip backups in two steps. loadBackupInfo reads the meta.inf entry of
 * a chosen zip into a ShapeStrings result and, for each database and the photo set, decides
 * whether that part may be restored and what status text to show. restoreBackup then reads the
 * same zip again and overwrites the chosen database files and photo files. All screen state lives
 * in Compose MutableState fields that the UI reads directly or through the getters at the end;
 * both steps do their zip work on Dispatchers.IO and write results on the main dispatcher, and
 * restoreBackup needs an earlier loadBackupInfo that parsed meta.inf, because only that sets
 * sourceUri.
 */
package app.backup

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import R.PackageChecker
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.manager.ShapeStore
import app.db.MeasurementDb
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R.plurals as Rs
import app.util.AppLog
import app.util.DateFormatter
import app.util.DbFileCleaner
import app.util.ErrorFormatter
import app.util.PhotoHelper
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream

class RestoreViewModel : ViewModel() {
    /**
     * True while loadBackupInfo is reading the zip; cleared once the IO work returns, whether or
     * not meta.inf was found.
     */
    internal val loading = mutableStateOf(false)
    /**
     * Parsed meta.inf of the chosen backup; null before loading, when the zip has no meta.inf
     * entry, or when reading it threw.
     */
    internal val result = mutableStateOf<ShapeStrings?>(null)
    internal val title = mutableStateOf("")
    internal val subtitle = mutableStateOf("")
    internal val sizeText = mutableStateOf("")
    /**
     * Set from the catch blocks of both loadBackupInfo and restoreBackup, with text built by
     * ErrorFormatter.
     */
    internal val errorMessage = mutableStateOf<String?>(null)

    // initial states and checks for the restore procedure based on the db version
    internal val storageReady = mutableStateOf(false)
    /**
     * Per-part flags set by updateRestoreStatus; restoreBackup maps them to zip entries as
     * follows: shapesEnabled to waypoints.db, routesEnabled to tracks.db, waypointsEnabled to
     * routes.db, photosEnabled to shapes.db, tracksEnabled to the wp_photos entries and
     * measurementsEnabled to measurements.db.
     */
    internal val shapesEnabled = mutableStateOf(false)
    internal val routesEnabled = mutableStateOf(false)
    internal val waypointsEnabled = mutableStateOf(false)
    internal val measurementsEnabled = mutableStateOf(false)
    internal val photosEnabled = mutableStateOf(false)
    internal val tracksEnabled = mutableStateOf(false)

    /**
     * Status texts paired with the flags above: the count text when the part is usable, otherwise
     * the reason it is not.
     */
    internal val shapesStatus = mutableStateOf("")
    internal val routesStatus = mutableStateOf("")
    internal val waypointsStatus = mutableStateOf("")
    internal val photosStatus = mutableStateOf("")
    internal val measurementsStatus = mutableStateOf("")
    internal val tracksStatus = mutableStateOf("")

    /**
     * Mirrors hasWaypointPhotos() of the loaded backup; tracksEnabled and tracksStatus are only
     * updated when it is true.
     */
    internal val tracksPresent = mutableStateOf(false)
    /**
     * Kept by updateAnySelected and forced to false when a restore starts, so restoreEnabled stays
     * off during the run.
     */
    internal val anySelected = mutableStateOf(false)
    /**
     * True after restoreBackup finished without an exception, false when it failed.
     */
    internal val restoreDone = mutableStateOf(false)
    internal val importFailed = mutableStateOf(false)

    /**
     * True from the start of restoreBackup's coroutine until its IO block returns.
     */
    internal val restoring = mutableStateOf(false)

    /** The backup file chosen last. */
    internal val selectedFile = mutableStateOf<Uri?>(null)

    /** Restore can start: a part is chosen and no restore runs. */
    internal val restoreEnabled = androidx.compose.runtime.derivedStateOf { anySelected.value && !restoring.value }

    /** The chosen backup was read (its parts or the error are known). */
    internal val contentReady = androidx.compose.runtime.derivedStateOf { result.value != null || errorMessage.value != null }

    /**
     * Set only when meta.inf was parsed from a zip, so restoreBackup returns at once if no backup
     * was loaded that way.
     */
    private var sourceUri: Uri? = null

    /**
     * Reads the stream to its end line by line and joins the lines without separators, so line
     * breaks are dropped; the stream is not closed here, which matters because it is the open
     * ZipInputStream.
     */
    private fun readText(stream: InputStream) : String {
        val txt = StringBuilder()
        BufferedReader(InputStreamReader(stream)).lineSequence().forEach { line ->
            txt.append(line)
        }
        return txt.toString()
    }

    /**
     * Enables a part only when its database is present and dbUserVersion is at least the backup's
     * version; e.g. dbUserVersion 14 with backupUserVersion 15 disables it and shows "DB versions
     * not matching (15 > 14)", while 14 against 14 enables it with readyString. A missing table
     * takes precedence over a version mismatch in the status text.
     */
    private fun updateRestoreStatus(
        export: MutableState<Boolean>,
        status: MutableState<String>,
        tableExist: Boolean,
        dbUserVersion: Int,
        backupUserVersion: Int,
        readyString: String,
    ) {
        val dbVersionsMatch = dbUserVersion >= backupUserVersion
        export.value = tableExist && dbVersionsMatch

        if (export.value) {
            status.value = readyString
        } else if (!tableExist) {
            status.value = "DB file not present."
        } else if (!dbVersionsMatch) {
            status.value = "DB versions not matching ($backupUserVersion > $dbUserVersion)"
        }
    }

    /**
     * Recomputes anySelected from the six flags; photosEnabled counts only when the loaded result
     * reports a shapesCount above zero, so with a null result or a zero count it is ignored.
     */
    internal fun updateAnySelected() {
        anySelected.value = shapesEnabled.value || routesEnabled.value || waypointsEnabled.value ||
            measurementsEnabled.value || tracksEnabled.value || (photosEnabled.value && (result.value?.shapesCount ?: 0) > 0)
    }

    /**
     * Copies the current zip entry's bytes into target, overwriting it; a failure is logged and
     * rethrown so restoreBackup's catch turns it into errorMessage and a false result.
     */
    private fun copyEntryToFile(stream: ZipInputStream, target: File) {
        try {
            FileOutputStream(target).use { out ->
                stream.copyTo(out)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            throw e
        }
    }


    /**
     * Does nothing for a null source. Otherwise it scans entries in order and stops at the first
     * one named meta.inf; a zip without that entry leaves result null, and one that cannot be read
     * also sets errorMessage.
     */
    fun loadBackupInfo(act: Activity, source: Uri?) {
        val ctx = act.applicationContext
        val res = ctx.resources
        if (source == null) return
        selectedFile.value = source

        loading.value = true

        // The zip read runs on IO and its value is assigned to result back on the main dispatcher,
        // so the updates below see the parsed value.
        CoroutineScope(Dispatchers.Main).launch {
            result.value = withContext(Dispatchers.IO) {
                try {
                    ZipInputStream(
                        ctx.contentResolver.openInputStream(source)
                    ).use { zipIn ->
                        var entry = zipIn.nextEntry
                        while (entry != null) {
                            val stringBuilder = StringBuilder()
                            when (entry.name) {
                                "meta.inf" -> {
                                    val stream = zipIn
                                    readText(stream).also(stringBuilder::append)
                                    val shapeStrings =
                                        ShapeStrings.fromJson(stringBuilder.toString())
                                    sourceUri = source
                                    // Returning here ends the scan and lets the use block close
                                    // the zip; entries after meta.inf are never read.
                                    return@withContext shapeStrings
                                }
                                else -> {}
                            }
                            entry = zipIn.nextEntry
                        }
                    }
                    return@withContext null
                } catch (e: Exception) {
                    AppLog.logError(e)
                    errorMessage.value = ErrorFormatter.format(e, ctx)
                    return@withContext null
                }
            }

            loading.value = false

            if (result.value != null) {
                // A result that fails isValid still counts as loaded for contentReady, but none of
                // the titles, flags or statuses below are updated for it.
                result.value!!.takeIf { it.isValid() }?.apply {
                    title.value = backupName() ?: ""
                    subtitle.value =
                        "${sourceName()} (${sourceDetail()})"

                    // timestamp() is passed to java.util.Date as milliseconds and shown as a
                    // formatted date-time in sizeText.
                    sizeText.value = DateFormatter.formatDateTime(java.util.Date(timestamp()))

                    val shapesDesc =
                        res.getQuantityString(StyleResourceIds.waypointsPlural, waypointCount(), waypointCount())
                    // Each updateRestoreStatus call passes a literal as the app-side version and
                    // the backup's version from meta.inf; the waypoints figures drive
                    // shapesEnabled, and further down the tracks figures drive routesEnabled and
                    // the routes figures drive waypointsEnabled.
                    updateRestoreStatus(
                        shapesEnabled,
                        shapesStatus,
                        hasWaypointsDb(),
                        14,
                        waypointsDbVersion(),
                        shapesDesc
                    )

                    val routesDesc =
                        res.getQuantityString(StyleResourceIds.tracksPlural, trackCount(), trackCount())
                    updateRestoreStatus(
                        routesEnabled,
                        routesStatus,
                        hasTracksDb(),
                        12,
                        tracksDbVersion(),
                        routesDesc
                    )

                    val waypointsDesc =
                        res.getQuantityString(StyleResourceIds.routesPlural, routeCount(), routeCount())
                    updateRestoreStatus(
                        waypointsEnabled,
                        waypointsStatus,
                        hasRoutesDb(),
                        12,
                        routesDbVersion(),
                        waypointsDesc
                    )

                    // The photo part is checked against waypointsDbVersion(), with presence taken
                    // from hasWaypointPhotos().
                    tracksPresent.value = hasWaypointPhotos()
                    if (tracksPresent.value) {
                        val tracksDesc =
                            res.getQuantityString(StyleResourceIds.photosPlural, waypointPhotoCount(), waypointPhotoCount())
                        updateRestoreStatus(
                            tracksEnabled,
                            tracksStatus,
                            hasWaypointPhotos(),
                            14,
                            waypointsDbVersion(),
                            tracksDesc
                        )
                    }

                    val measurementsDesc = res.getQuantityString(
                            StyleResourceIds.measurementsPlural, measurementCount(), measurementCount())
                    updateRestoreStatus(
                        measurementsEnabled,
                        measurementsStatus,
                        hasMeasurementsDb(),
                        1,
                        measurementsDbVersion(),
                        measurementsDesc
                    )

                    // The shapes.db part depends on PackageChecker.isInstalled rather than on a
                    // presence flag from meta.inf; when that returns false, photosEnabled and
                    // photosStatus keep whatever values they had.
                    storageReady.value = PackageChecker.isInstalled(act.application)
                    if (storageReady.value) {
                        val picturesDesc = res.getQuantityString(
                                Rs.shapesPlural, shapeCount(), shapeCount())
                        updateRestoreStatus(
                            photosEnabled,
                            photosStatus,
                            storageReady.value,
                            2,
                            shapesDbVersion(),
                            picturesDesc
                        )
                    }

                    // Runs last so anySelected reflects all the flags set above.
                    updateAnySelected()
                }
            }

        }
    }

    fun restoreBackup(ctx: Context) {
        // Reads the zip behind sourceUri a second time; nothing happens if no backup was loaded.
        val source = sourceUri ?: return

        // The flags are copied before launching, so toggles made during the restore do not change
        // which parts are written.
        val restoreShapes = shapesEnabled.value
        val restoreRoutes = routesEnabled.value
        val restoreWaypoints = waypointsEnabled.value
        val restoreMeasurements = measurementsEnabled.value
        val restorePhotos = photosEnabled.value
        val restoreTracks = tracksEnabled.value

        val appCtx = ctx.applicationContext
        // Photo directory from PhotoHelper; when it is null, every photo entry is skipped.
        val differentStorage = PhotoHelper.getPhotosDir(appCtx)

        CoroutineScope(Dispatchers.Main).launch {
            importFailed.value = false
            restoring.value = true
            anySelected.value = false

            val ok = withContext(Dispatchers.IO) {
                try {
                    ZipInputStream(
                        ctx.contentResolver.openInputStream(source)
                    ).use { zipIn ->
                        while (true) {
                            // Entries are handled in zip order and the entry name alone selects
                            // the target; entries whose part was not chosen are passed over
                            // without their bytes being copied.
                            val entry = zipIn.nextEntry ?: break
                            when (entry.name) {
                                "shapes.db" -> {
                                    if (restorePhotos) {
                                        // Every database entry follows the same order: the
                                        // matching store's reset runs, then DbFileCleaner handles
                                        // the target path, then the entry overwrites the file at
                                        // getDatabasePath.
                                        ShapeStore.reset()
                                        val target = ctx.getDatabasePath("shapes.db")
                                        DbFileCleaner.deleteSqliteSidecars(target)
                                        copyEntryToFile(zipIn, target)
                                    }
                                }
                                "waypoints.db" -> {
                                    if (restoreShapes) {
                                        WayPointRepository.reset()
                                        val target = ctx.getDatabasePath("waypoints.db")
                                        DbFileCleaner.deleteSqliteSidecars(target)
                                        copyEntryToFile(zipIn, target)
                                    }
                                }
                                "routes.db" -> {
                                    if (restoreWaypoints) {
                                        RouteDatabase.reset()
                                        val target = ctx.getDatabasePath("routes.db")
                                        DbFileCleaner.deleteSqliteSidecars(target)
                                        copyEntryToFile(zipIn, target)
                                    }
                                }
                                "tracks.db" -> {
                                    if (restoreRoutes) {
                                        TrackDatabase.reset()
                                        val target = ctx.getDatabasePath("tracks.db")
                                        DbFileCleaner.deleteSqliteSidecars(target)
                                        copyEntryToFile(zipIn, target)
                                    }
                                }
                                "measurements.db" -> {
                                    if (restoreMeasurements) {
                                        MeasurementDb.reset()
                                        val target = ctx.getDatabasePath("measurements.db")
                                        DbFileCleaner.deleteSqliteSidecars(target)
                                        copyEntryToFile(zipIn, target)
                                    }
                                }
                                else -> {
                                    // continue moves on to the next zip entry, so photo entries
                                    // that were not chosen or have no directory to go to are
                                    // skipped.
                                    if (!restoreTracks || differentStorage == null) continue

                                    // photo entries are only written when they stay inside the photo directory
                                    if (entry.name.startsWith("wp_photos")) {
                                        // substring(10) drops the first ten characters, that is
                                        // "wp_photos" plus one separator, so "wp_photos/a.jpg"
                                        // becomes "a.jpg" inside differentStorage.
                                        val target = File(
                                            differentStorage,
                                            entry.name.substring(10))
                                        // The canonical path must lie under the directory plus a
                                        // separator; a name such as "wp_photos/../x.jpg" resolves
                                        // outside it and is not written.
                                        if (target.canonicalPath.startsWith(
                                                differentStorage.canonicalPath + File.separator
                                            )
                                        ) {
                                            FileOutputStream(target).use { out ->
                                                zipIn.copyTo(out)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when every entry was processed without an exception; an
                    // exception stops the loop, and files already written stay overwritten.
                    return@withContext true
                } catch (e: Exception) {
                    AppLog.logError(e)
                    errorMessage.value = ErrorFormatter.format(e, ctx)
                    return@withContext false
                }
            }
            restoring.value = false
            // restoreDone is false after a failure, and errorMessage then holds the reason.
            restoreDone.value = ok
        }
    }

    // -------------------- Getters

    fun getTitle(): MutableState<String> {
        // Each getter returns the live MutableState itself, so callers can both read and write the
        // shared screen state.
        return title
    }

    fun getSubtitle(): MutableState<String> {
        return subtitle
    }

    fun getErrorMessage(): MutableState<String?> {
        return errorMessage
    }

    fun getResult(): MutableState<ShapeStrings?> {
        return result
    }

    fun getSizeText(): MutableState<String> {
        return sizeText
    }

    fun getLoading(): MutableState<Boolean> {
        return loading
    }

    fun getStorageReady(): MutableState<Boolean> {
        return storageReady
    }

    fun getTracksPresent(): MutableState<Boolean> {
        return tracksPresent
    }

    fun getAnySelected(): MutableState<Boolean> {
        return anySelected
    }

    fun getMeasurementsEnabled(): MutableState<Boolean> {
        return measurementsEnabled
    }

    fun getMeasurementsStatus(): MutableState<String> {
        return measurementsStatus
    }

    fun getWaypointsEnabled(): MutableState<Boolean> {
        return waypointsEnabled
    }

    fun getWaypointsStatus(): MutableState<String> {
        return waypointsStatus
    }

    fun getPhotosEnabled(): MutableState<Boolean> {
        return photosEnabled
    }

    fun getPhotosStatus(): MutableState<String> {
        return photosStatus
    }

    fun getRoutesEnabled(): MutableState<Boolean> {
        return routesEnabled
    }

    fun getRoutesStatus(): MutableState<String> {
        return routesStatus
    }

    fun getTracksEnabled(): MutableState<Boolean> {
        return tracksEnabled
    }

    fun getTracksStatus(): MutableState<String> {
        return tracksStatus
    }

    fun getShapesEnabled(): MutableState<Boolean> {
        return shapesEnabled
    }

    fun getShapesStatus(): MutableState<String> {
        return shapesStatus
    }

    fun getRestoring(): MutableState<Boolean> {
        // Exposes the in-progress flag that restoreBackup sets at its start and clears once the IO
        // work returns.
        return restoring
    }

    fun getRestoreDone(): MutableState<Boolean> {
        // Exposes the outcome of the last restoreBackup run, which is true only when it finished
        // without an exception.
        return restoreDone
    }

    fun getImportFailed(): MutableState<Boolean> {
        return importFailed
    }


}
