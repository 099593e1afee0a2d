/*
 * Holds the backup screen's state as Compose states and builds the backup. The init block loads
 * the store counts through loadBackupStats, then sets backupEnabled and clears loading.
 * startBackup runs createBackupArchive, wraps the outcome in a BackupResult and, on success, hands
 * the file to exportBackup; startRestore needs that result's file. createArchive flushes the open
 * databases, gathers the database files and waypoint photos, and writes meta.inf followed by one
 * zip entry per file, posting a Progress before each.
 */
package com.miberen.mapapp.backup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.util.AppLog
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * State and work of the backup screen ([JPCBackupActivity]): the counts of the stores, the `.atlbackup` zip
 * (`meta.inf` JSON, the databases and the waypoint photos under `wp_photos/`), its result, share and restore.
 */
class BackupViewModel(app: Application) : AndroidViewModel(app) {

    class Progress(private val current: Int, private val total: Int, private val message: String) {
        fun current() = current
        fun total() = total
        fun message() = message
    }

    class BackupResult(private val file: File?, private val error: Exception?, private val detail: String?) {
        /**
         * Success needs a file and no error; startBackup always supplies an error when the file is
         * null, so a null file never counts as success.
         */
        fun isSuccess() = file != null && error == null
        fun error() = error
        fun file() = file
        fun detail() = detail
        fun showTitle() = true
    }

    val waypointCount: MutableLongState = mutableLongStateOf(0)
    val trackCount: MutableLongState = mutableLongStateOf(0)
    val routeCount: MutableLongState = mutableLongStateOf(0)
    val measurementCount: MutableLongState = mutableLongStateOf(0)
    val shapeCount: MutableLongState = mutableLongStateOf(0)
    val waypointPhotoCount: MutableIntState = mutableIntStateOf(0)
    /**
     * Set to the share hint after a backup that produced a file.
     */
    val message: MutableState<String?> = mutableStateOf(null)

    private val backupResult = mutableStateOf<BackupResult?>(null)
    private val exitConfirmationRequested = mutableStateOf(false)
    private val serviceIdle = mutableStateOf(true)
    private val progress = mutableStateOf<Progress?>(null)
    private val backupEnabled = mutableStateOf(false)
    private val loading = mutableStateOf(true)

    fun firstEntryCount() = waypointCount
    fun secondEntryCount() = trackCount
    fun thirdEntryCount() = routeCount
    fun fourthEntryCount() = waypointPhotoCount
    fun fifthEntryCount() = measurementCount
    fun sixthEntryCount() = shapeCount
    fun backupResult() = backupResult
    fun exitConfirmationRequested() = exitConfirmationRequested
    fun serviceIdle() = serviceIdle
    fun progress() = progress
    fun backupEnabled() = backupEnabled
    fun loading() = loading

    init {
        viewModelScope.launch {
            // on the main thread: the screen shows the counts as they are set
            try {
                loadBackupStats(app, this@BackupViewModel, true)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
            // Evaluated even after a failed load, using whatever counts were set by then (0 by
            // default); waypointPhotoCount alone never enables backup.
            backupEnabled.value = waypointCount.longValue > 0 || trackCount.longValue > 0 || routeCount.longValue > 0 ||
                    measurementCount.longValue > 0 || shapeCount.longValue > 0
            loading.value = false
        }
    }

    /** Makes the backup zip, shows the result and offers it to share. */
    fun startBackup(act: Activity) {
        // Returns at once while serviceIdle is false; otherwise loading is shown and Backup
        // disabled before the work starts.
        if (!serviceIdle.value) return
        loading.value = true
        backupEnabled.value = false
        viewModelScope.launch {
            var error: Exception? = null
            val file = try {
                createBackupArchive(this@BackupViewModel, act)
            } catch (e: Exception) {
                AppLog.logError(e)
                error = e
                null
            }
            progress.value = null
            loading.value = false
            // Size in whole KiB by integer division: a 5000-byte zip gives 4.
            val detail = file?.let { act.getString(R.string.backup_detail, it.length() / 1024) }
            // A null file with no caught exception still gets an unknown_error exception, so the
            // screen always has an error to show.
            backupResult.value = BackupResult(file, error ?: if (file == null) Exception(act.getString(R.string.unknown_error)) else null, detail)
            if (file != null) {
                message.value = act.getString(R.string.backup_share_hint)
                exportBackup(act, file)
            }
        }
    }

    /** Opens the restore screen with the backup just made. */
    fun startRestore(act: Activity) {
        // Without a produced file there is nothing to restore, so nothing starts.
        val file = backupResult.value?.file() ?: return
        act.startActivity(Intent(act, JPCRestoreActivity::class.java).putExtra("backup_file_uri", Uri.fromFile(file)))
    }

    /** Writes the `.atlbackup` zip into the app's backup folder. */
    suspend fun createArchive(ctx: Context): File? = withContext(Dispatchers.IO) {
        val dbs = ArrayList<File>()
        // the open stores write their journals into their database files first
        for (db in listOf(WayPointRepository.getOrCreate(ctx).getDatabase(), TrackDatabase.getOrCreate(ctx).getDatabase(),
            RouteDatabase.getOrCreate(ctx).getDatabase())) {
            // A failed checkpoint is ignored and the file is still added as it stands on disk.
            runCatching { db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() } }
            dbs.add(File(db.path))
        }
        // The first three names belong to the stores opened above; only shapes.db and
        // measurements.db are looked up by name, and each is added only if it exists.
        for (name in DB_FILES.drop(3)) ctx.getDatabasePath(name).takeIf { it.exists() }?.let { dbs.add(it) }
        // Photos with the same file name are kept once: they all go under wp_photos/<name>, and
        // ZipOutputStream throws a ZipException on a duplicate entry name.
        val photos = WayPointRepository.getOrCreate(ctx).queryPhotos().map { File(it.filePath) }.filter { it.exists() }.distinctBy { it.name }

        val meta = JSONObject()
            .put("app_name", ctx.getString(R.string.app_name))
            .put("package", ctx.packageName)
            .put("version_string", AppHelper.getVersionName(ctx))
            .put("version_code", 0)
            .put("timestamp", System.currentTimeMillis())
            .put("db_waypoints_version", 14).put("db_tracks_version", 12).put("db_routes_version", 12)
            .put("db_measurements_version", 1).put("db_shapes_version", 2)
            .put("count_waypoints", waypointCount.longValue).put("count_tracks", trackCount.longValue)
            .put("count_routes", routeCount.longValue).put("count_measurements", measurementCount.longValue)
            .put("count_shapes", shapeCount.longValue).put("count_photos", photos.size)

        val dir = AppHelper.getBackupDir(ctx).apply { mkdirs() }
        // Locale.US keeps the 15-character stamp in ASCII digits whatever the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val out = File(dir, "${ctx.packageName}_$stamp.atlbackup")
        val total = dbs.size + photos.size + 1
        var done = 0
        // use closes the zip, writing its central directory, even when a copy throws; the
        // exception then reaches startBackup's catch.
        ZipOutputStream(FileOutputStream(out)).use { zip ->
            zip.putNextEntry(ZipEntry("meta.inf"))
            // Kotlin's toByteArray encodes meta.inf as UTF-8.
            zip.write(meta.toString().toByteArray())
            zip.closeEntry()
            for (f in dbs + photos) {
                done++
                progress.value = Progress(done, total, f.name)
                // Database files sit at the zip's root under their own names, photos under
                // wp_photos/.
                zip.putNextEntry(ZipEntry(if (f in photos) "wp_photos/${f.name}" else f.name))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        out
    }

    companion object {
        /**
         * Order matters: createArchive skips the first three names, whose files it takes from the
         * open stores.
         */
        val DB_FILES = listOf("waypoints.db", "tracks.db", "routes.db", "shapes.db", "measurements.db")
    }
}
