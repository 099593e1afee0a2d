/*
 * Stores waypoints and their attached photos in a local SQLite database, and converts them to and
 * from exchange files. A nested open helper creates the two tables and adds columns step by step
 * when an older schema is opened. The repository then keeps one writable connection from it for
 * every read and write. Updates and deletes report the affected row ids to registered
 * RouteChangeListener instances, and inserts tell the BackupManager that data changed. Imports
 * pick a reader by format, collect points into an ImportResult and insert them, grouping several
 * under a new folder row; exports load rows by id and hand them to a format-specific Exporter.
 */
package app.db

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import androidx.preference.PreferenceManager
import app.kml.ContextHelper
import app.kml.CsvWayPointImporter
import app.kml.GpxReader
import app.kml.GpxWriter2
import app.kml.ImportCallback
import app.kml.ImportResult
import app.kml.KmlReader
import app.kml.KmzExporter2
import app.kml.KmzReader
import app.kml.TrackImporter
import app.kml.WayPointCsvExporter
import app.kml.WaypointArchiveExporter
import app.kml.AtloWaypointImporter
import app.resources.ResourceIdsH
import app.util.AppLog
import app.util.CoordinateFormat
import app.util.CoordinateFormatManager
import app.util.DateFormatter
import app.util.FileUtils2
import app.util.PhotoHelper
import app.util.UnitFormatter
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.FileShareHelper.ExportFormat.MIBEREN_WAYPOINT
import com.miberen.mapapp.FileShareHelper.ExportFormat.CSV
import com.miberen.mapapp.FileShareHelper.ExportFormat.GPX
import com.miberen.mapapp.FileShareHelper.ExportFormat.KML
import com.miberen.mapapp.FileShareHelper.ExportFormat.KMZ
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteListenerSource
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.Locale
import org.json.JSONException
import org.xml.sax.SAXException
import com.miberen.mapapp.AppResources2
import app.selection.ItemSelection
import db.DatabaseHolder

/**
 * Instances come from the companion's getOrCreate, backed by WaypointDatabaseFactory, or from code
 * in the same module; construction opens the database at once.
 */
class WayPointRepository internal constructor(context: Context) : DatabaseProvider, DatabaseHolder, RouteListenerSource {

    /**
     * Opens waypoints.db at schema version 14; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    class WayPointDbHelper(context: Context) : SQLiteOpenHelper(context, "waypoints.db", null, 14) {

        companion object {

        }

        override fun onCreate(db: SQLiteDatabase) {
            // One table holds both plain points and folder rows: itemType 1 marks a folder (see
            // getFolders), and parentId points at a folder row's _id, with -1 meaning no folder.
            db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "name TEXT NOT NULL," +
                    "desc TEXT," +
                    "icon INTEGER," +
                    "lat DOUBLE NOT NULL," +
                    "lon DOUBLE NOT NULL," +
                    "zoom INTEGER," +
                    "hasAlt INTEGER DEFAULT 0," +
                    "alt DOUBLE," +
                    "acc FLOAT," +
                    "timestamp INTEGER," +
                    "tags INTEGER DEFAULT 0," +
                    "isPinned INTEGER DEFAULT 0," +
                    "autostop INTEGER DEFAULT 0," +
                    "source INTEGER DEFAULT 0," +
                    "itemType INTEGER DEFAULT 0," +
                    "parentId INTEGER DEFAULT -1," +
                    "global_id INTEGER DEFAULT -1" +
                    ");")

            // Photo rows link to a waypoint through fk_wp_id; deletePhotos removes them, together
            // with their files, when a waypoint is deleted.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS wp_photos (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "fk_wp_id INTEGER NOT NULL," +
                        "localFilePath TEXT," +
                        "FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) " +
                        ");"
            )
        }

        /**
         * Each block runs only when the upgrade crosses its version, each in its own transaction,
         * so an old file gets every later step in order. For example, going from 5 to 14 applies
         * the 6, 10, 11, 12 and 14 blocks and skips 4 and 5.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN hasAlt INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    // Version 10 recreates the photo table from scratch, so photo rows stored
                    // before it are dropped, while their files stay on disk.
                    db.execSQL("DROP TABLE IF EXISTS wp_photos")
                    db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "fk_wp_id INTEGER NOT NULL," +
                            "localFilePath TEXT," +
                            "FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) " +
                            ");")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN tags INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN isPinned INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 14 && newVersion >= 14) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN autostop INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Opened once at construction; getWritableDatabase may create or upgrade the file on the
     * calling thread.
     */
    private val database = WayPointDbHelper(context).writableDatabase

    override fun getDatabase(): SQLiteDatabase = database
    private val appContext = context.applicationContext

    /**
     * Only insertWayPoint reports a change to it.
     */
    private val backupManager = BackupManager(context)

    /**
     * addListener and removeListener lock on this list itself.
     */
    private val listeners = ArrayList<RouteChangeListener>()

    override fun addListener(l: RouteChangeListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    override fun removeListener(l: RouteChangeListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    /**
     * Called from updateWayPoint, updateWayPoints and updateValues with the ids that were written.
     */
    private fun notifyUpdated(ids: LongArray) {
        listeners.forEach{
            it.onRouteChanged(RouteChangeListener.RouteType.WAYPOINT, ids)
        }
    }

    /**
     * Called only from deleteWayPoints while its transaction is still open, so listeners hear of
     * the deletion before it is committed.
     */
    private fun notifyDeleted(ids: LongArray) {
        listeners.forEach{
            it.onRoutesDeleted(RouteChangeListener.RouteType.WAYPOINT, ids)
        }
    }

    /**
     * Photo attached to a waypoint, with the path of its local file.
     */
    class WayPointPhoto(private val photoId: Long, private val wayPointId: Long, val filePath: String)

    /**
     * With no photo row yet, a new row is inserted. Otherwise the old photo files are deleted from
     * disk, and every existing row for the waypoint is rewritten to the new path instead of a
     * second row being added. Any exception is logged and swallowed, so callers get no signal of
     * failure.
     */
    fun addPhoto(wayPointId: Long, localFile: File) {
        try {
            val values = ContentValues()
            values.put("fk_wp_id", wayPointId)
            values.put("localFilePath", localFile.absolutePath)

            // Example: a waypoint already pointing at a.jpg gets a.jpg deleted, and its row then
            // points at the new file.
            val existing = getPhotos(wayPointId)
            if (existing.isEmpty()) {
                database.insert("wp_photos", "_id", values)
            } else {
                existing.forEach { p ->
                    val f = File(p.filePath)
                    if (f.exists()) {
                        f.delete()
                    }
                }
                database.update("wp_photos", values, "fk_wp_id=?", arrayOf(wayPointId.toString()))
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
    }

    fun getPhotos(wayPointId: Long): List<WayPointPhoto> {
        return queryPhotos("fk_wp_id=?", arrayOf(wayPointId.toString()))
    }

    /**
     * A null selection returns every photo row; use closes the cursor even if reading throws.
     */
    fun queryPhotos(selection: String? = null, selArgs: Array<String>? = null): List<WayPointPhoto> {
        val list = ArrayList<WayPointPhoto>()
        val cursor = database.query("wp_photos", arrayOf("_id", "fk_wp_id", "localFilePath"),
                selection, selArgs, null, null, null)
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    WayPointPhoto(
                        it.getLong(it.getColumnIndexOrThrow("_id")),
                        it.getLong(it.getColumnIndexOrThrow("fk_wp_id")),
                        it.getString(it.getColumnIndexOrThrow("localFilePath"))
                    )
                )
            }
        }
        return list
    }

    /**
     * Yields null when no row has that id.
     */
    fun getWayPoint(id: Long): WayPoint? {
        return queryWayPoints("_id=?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Only the columns written by writeWayPointRow change; listeners are told even if no row
     * matched the id.
     */
    fun updateWayPoint(wayPoint: WayPoint) {
        writeWayPointRow(wayPoint)
        notifyUpdated(longArrayOf(wayPoint.getId()))
    }

    /**
     * An exception inside the inner try is only logged and the transaction is still marked
     * successful, so rows written before it are committed. Listeners receive the ids in list
     * order.
     */
    fun updateWayPoints(wayPoints: List<WayPoint>) {
        database.beginTransaction()
        try {
            try {
                wayPoints.forEach {
                    writeWayPointRow(it)
                }

                // Skips building the id array when no listener is registered.
                if (listeners.isEmpty()) {
                    // nothing to do here
                } else {
                    val ids = LongArray(wayPoints.size)
                    for (i in 0 until ids.size) {
                        ids[i] = wayPoints[i].getId()
                    }
                    notifyUpdated(ids)
                }
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Rewrites name, description, position, location time, icon and parentId; zoom, altitude, the
     * pinned and autostop flags and itemType keep their stored values. No listener is told here;
     * the public callers do that.
     */
    private fun writeWayPointRow(wayPoint: WayPoint) {
        val values = ContentValues()
        values.put("name", wayPoint.getName())
        values.put("desc", wayPoint.getDescription())
        val location = wayPoint.getLocation()
        values.put("lat", location.latitude)
        values.put("lon", location.longitude)
        // Unlike insertWayPoint, which stores the current time, an update stores the location's
        // own time.
        values.put("timestamp", location.time)
        values.put("icon", wayPoint.getType())
        // parentId is taken from wayPoint.timestamp, the same field queryWayPoints fills from this
        // column.
        values.put("parentId", wayPoint.timestamp)
        database.update("waypoints", values, "_id=?", arrayOf(wayPoint.getId().toString()))
    }

    /**
     * Returns true only when at least one row matched wpId, and listeners are told only in that
     * case.
     */
    fun updateValues(wpId: Long, values: ContentValues): Boolean {
        val updated = database.update("waypoints", values, "_id=?", arrayOf(wpId.toString())) > 0
        if (updated) {
            notifyUpdated(longArrayOf(wpId))
        }
        return updated
    }

    /**
     * Stores isActive() in autostop, which queryWayPoints maps back through setActive and which
     * getAutostopWayPoints and countAutostopWayPoints filter on. No listener is notified.
     */
    fun updateAutostop(wp: WayPoint) {
        val values = ContentValues()
        values.put("autostop", wp.isActive())
        database.update("waypoints", values, "_id=?", arrayOf(wp.getId().toString()))
    }

    /**
     * Stores isReadOnly() in isPinned, which queryWayPoints maps back through setReadOnly and
     * getPinnedWayPoints filters on. No listener is notified.
     */
    fun updatePinned(wp: WayPoint) {
        val values = ContentValues()
        values.put("isPinned", wp.isReadOnly())
        database.update("waypoints", values, "_id=?", arrayOf(wp.getId().toString()))
    }

    /**
     * Folders are the rows with itemType 1, sorted by name; only id and name reach each NamedItem,
     * and true is passed for every row.
     */
    override fun getFolders(): List<NamedItem> {
        val list = ArrayList<NamedItem>()
        database.query(
            "waypoints", arrayOf("_id", "name", "desc", "timestamp", "icon", "itemType", "global_id"),
            "itemType=?", arrayOf("1"), null, null, "name ASC"
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                list += NamedItem(
                    id,
                    c.getString(c.getColumnIndexOrThrow("name")),
                    true
                )
            }
        }
        return list
    }

    /**
     * Returns null only when itemIDs is null. Ids with no row are skipped, so the file can hold
     * fewer points than requested.
     */
    fun exportToFile(
        ctx: Context,
        format: FileShareHelper.ExportFormat,
        toDir: File,
        fileName: String?,
        itemIDs: LongArray
    ): File? {
        val wayPoints = getWayPointsByIds(itemIDs) ?: return null
        return writeExportFile(ctx, format, toDir, fileName, wayPoints)
    }

    /**
     * The generated id is written back into wayPoint and returned; SQLiteDatabase.insert yields -1
     * when the row cannot be added, and that value is used as well. isActiveOsaWp only sets source
     * to 1.
     */
    fun insertWayPoint(wayPoint: WayPoint, isActiveOsaWp: Boolean = false): Long {
        val values = ContentValues()
        values.put("name", wayPoint.getName())
        values.put("desc", wayPoint.getDescription())
        val location = wayPoint.getLocation()
        values.put("lat", location.latitude)
        values.put("lon", location.longitude)
        if (wayPoint.hasAltitude()) {
            values.put("hasAlt", 1)
            values.put("alt", wayPoint.altitude)
        } else {
            values.put("hasAlt", 0)
        }
        // timestamp always gets the insert time, not a time carried by the waypoint.
        values.put("timestamp", System.currentTimeMillis())
        values.put("zoom", wayPoint.getZoomLevel())
        values.put("icon", wayPoint.getType())
        values.put("source", if (isActiveOsaWp) 1 else 0)
        // Folder rows are the ones whose isVisible() is true.
        values.put("itemType", if (wayPoint.isVisible()) 1 else 0)
        values.put("parentId", wayPoint.timestamp)
        val wpID = database.insert("waypoints", "name", values)
        wayPoint.setId(wpID)

        // an image in the cache dir is moved to the photos dir and attached to the new waypoint
        if (!wayPoint.isVisible() && wayPoint.hasExtra("img_path")) {
            val ctx = appContext.applicationContext
            val imgPath = wayPoint.getExtra("img_path") as String
            // img_path is resolved against the cache dir, and the file is copied, not moved, under
            // the new id. For example, id 42 and pic.jpg give 42_pic.jpg in the photos dir; the
            // cache file is left in place here.
            val imgFile = File(ctx.cacheDir, imgPath)
            if (imgFile.exists()) {
                val newName = "${wayPoint.getId()}_${imgFile.name}"
                val targetFile = File(PhotoHelper.getPhotosDir(ctx), newName)
                FileUtils2.copyFile(imgFile, targetFile)
                addPhoto(
                    wayPoint.getId(),
                    targetFile
                )
            }
        }

        // Runs only after the waypoint row has been inserted.
        backupManager.dataChanged()

        return wpID
    }

    /**
     * Deletes each photo file and its thumbnail, then every photo row for the waypoint; with no
     * photos only the (empty) row delete runs.
     */
    fun deletePhotos(wpID: Long) {
        // Delete photos for this WP (including thumbnails)
        val photos = getPhotos(wpID)
        if (photos.isNotEmpty()) {
            photos.forEach {
                val localFile = File(it.filePath)
                // The thumbnail is located from the "thumb_wp_" prefix and the photo's file name.
                val thumb = PhotoHelper.thumbFileFor(appContext, "thumb_wp_", localFile.name)
                if (thumb.exists()) {
                    thumb.delete()
                }
                localFile.delete()
            }
        }
        database.delete("wp_photos", "fk_wp_id=?", arrayOf(wpID.toString()))
    }

    /**
     * Null or empty input does nothing. Folder rows (isVisible) are expanded to their direct
     * children by parentId, and those children join the plain points in an ItemSelection keyed by
     * WayPointIdComparator. Inside one transaction, plain points and children are deleted first
     * along with their photos, then the folder rows. Example: deleting folder 7 with children 8
     * and 9 removes 8 and 9, then 7, and reports the children's ids before 7.
     */
    private fun deleteWayPoints(wayPoints: List<WayPoint>?) {
        wayPoints ?: return
        if (wayPoints.isEmpty()) return

        val groups = ArrayList<WayPoint>()
        val allWPs2Delete = ItemSelection(WayPointIdComparator())
        wayPoints.forEach {
            if (it.isVisible()) {
                groups.add(it)
            } else {
                allWPs2Delete.add(it)
            }
        }
        if (groups.size > 0) {
            groups.forEach {
                // Only direct children are gathered; a folder row among the children is deleted
                // like a plain point, without its own children.
                val children = getChildren(it.getId())
                if (children.isNotEmpty()) {
                    allWPs2Delete.addAll(children)
                }
            }
        }
        val ids = ArrayList<Long>()
        database.beginTransaction()
        try {
            allWPs2Delete.forEach {
                database.delete("waypoints", "_id=?", arrayOf(it.getId().toString()))
                deletePhotos(it.getId())
                ids.add(it.getId())
            }

            // Delete the group waypoints
            groups.forEach {
                database.delete("waypoints", "_id=?", arrayOf(it.getId().toString()))
                ids.add(it.getId())
            }

            // Listeners get every deleted id before setTransactionSuccessful and the commit.
            notifyDeleted(ids.toLongArray())

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Only the first photo of each waypoint is put under wp_photo_file; the result says whether
     * any waypoint had a photo, which KmzExporter2 receives.
     */
    private fun attachPhotoFiles(wayPoints: List<WayPoint>): Boolean {
        var hasPhotos = false
        wayPoints.forEach {
            val photos = getPhotos(it.getId())
            if (photos.isNotEmpty()) {
                it.putExtra("wp_photo_file", File(photos.first().filePath))
                hasPhotos = true
            }
        }
        return hasPhotos
    }

    fun deleteWayPoint(wpId: Long) {
        deleteWayPointsByIds(longArrayOf(wpId))
    }

    /**
     * Ids with no row are ignored.
     */
    fun deleteWayPointsByIds(wpIds: LongArray) {
        val wayPoints = getWayPointsByIds(wpIds)
        deleteWayPoints(wayPoints)
    }

    fun getAutostopWayPoints(): List<WayPoint> {
        return queryWayPoints("autostop ==?", arrayOf("1"))
    }

    fun getPinnedWayPoints(): List<WayPoint> {
        return queryWayPoints("isPinned ==?", arrayOf("1"))
    }

    /**
     * -1 marks a failed count, so it can be told apart from an empty table, which gives 0.
     */
    fun countWayPoints(): Long {
        return try {
            database.compileStatement("SELECT COUNT(_id) FROM waypoints").simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            -1L
        }
    }

    fun countAutostopWayPoints(): Long {
        return try {
            database.compileStatement("SELECT COUNT(_id) FROM waypoints WHERE autostop=1").simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            -1L
        }
    }

    /**
     * Null in gives null out. One query per id runs inside a transaction, missing ids are dropped,
     * and the result keeps the input order.
     */
    fun getWayPointsByIds(ids: LongArray?): ArrayList<WayPoint>? {
        ids ?: return null

        val size = ids.size
        val list = ArrayList<WayPoint>()
        database.beginTransaction()
        try {
            for (i in 0 until size) {
                val wp = getWayPoint(ids[i])
                if(wp != null)
                    list.add(wp)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return list
    }

    /**
     * Row columns map back onto WayPoint: icon to type, itemType 1 to visible, isPinned to
     * read-only, autostop to active and parentId to timestamp. global_id is fetched but not read.
     */
    fun queryWayPoints(whereClause: String, whereArgs: Array<String>, orderBy: String? = null,
                       limit: String? = null): ArrayList<WayPoint> {
        val list = ArrayList<WayPoint>()

        database.query("waypoints", columns, whereClause, whereArgs, null, null, orderBy, limit).use { c ->
            if (!c.moveToFirst()) return list
            do {
                val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                val name = c.getString(c.getColumnIndexOrThrow("name"))
                val desc = c.getString(c.getColumnIndexOrThrow("desc"))
                val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
                val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
                val timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"))
                val type = c.getInt(c.getColumnIndexOrThrow("icon"))
                val zoom = c.getInt(c.getColumnIndexOrThrow("zoom"))
                val isDir = c.getInt(c.getColumnIndexOrThrow("itemType"))
                val parent = c.getLong(c.getColumnIndexOrThrow("parentId"))
                val isPinned = c.getInt(c.getColumnIndexOrThrow("isPinned")) > 0
                val isAutostop = c.getInt(c.getColumnIndexOrThrow("autostop")) > 0

                val wayPoint = WayPoint(id, name, lat, lon, timestamp, zoom)
                wayPoint.setDescription(desc)
                wayPoint.setType(type)
                wayPoint.setVisible(isDir == 1)
                wayPoint.setReadOnly(isPinned)
                wayPoint.setActive(isAutostop)
                wayPoint.timestamp = parent

                // Altitude is set only when hasAlt is positive, and it is read as a float.
                if (c.getInt(c.getColumnIndexOrThrow("hasAlt")) > 0) {
                    val alt = c.getFloat(c.getColumnIndexOrThrow("alt"))
                    wayPoint.setAltitude(alt)
                }

                list.add(wayPoint)
            } while (c.moveToNext())
        }

        return list
    }

    /**
     * Collects every stored name, trimmed and lower-cased, and returns the first three-digit name
     * from 001 to 998 not in use. For example, with 001 and 002 taken it returns 003. defaultName
     * comes back only when all 998 are used.
     */
    fun nextFreeName(defaultName: String): String {
        val usedNames = ArrayList<String>()
        var c = database.query("waypoints", arrayOf("_id", "name"), null, null, null, null, null)
        c.use {
            while (it.moveToNext()) {
                val name = it.getString(it.getColumnIndexOrThrow("name"))
                usedNames.add(name.trim().lowercase(Locale.ROOT))
            }
        }
        val formatter = DecimalFormat("#000")
        for (i in 1 until 999) {
            val testName = formatter.format(i.toLong())
            if (!usedNames.contains(testName)) {
                return testName
            }
        }
        return defaultName
    }

    /**
     * Returns only direct children, the rows whose parentId equals this id.
     */
    private fun getChildren(parentId: Long): ArrayList<WayPoint> {
        return queryWayPoints("parentId=?", arrayOf(parentId.toString()))
    }

    /**
     * The transaction starts before the folder insert, so the folder row and its points commit
     * together. With a group name, each point's timestamp, stored as parentId, is set to the new
     * folder id. Without one, the points keep the parentId they carry. The returned ids cover the
     * points only, not the folder.
     */
    private fun insertWayPoints(groupName: String?, wayPoints: ArrayList<WayPoint>): LongArray {
        database.beginTransaction()

        val parentId = groupName?.let {
            insertWayPoint(createWayPoint(appContext, groupName))
        } ?: -1L
        val ids = ArrayList<Long>()
        try {
            wayPoints.forEach {
                if (parentId != -1L) {
                    it.timestamp = parentId
                }
                val wpId = insertWayPoint(it)
                ids.add(wpId)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return ids.toLongArray()
    }

    /**
     * Null or empty input gives null. One point is renamed when a non-blank name is given and is
     * inserted without a folder. Several points go under a new folder named after the trimmed
     * name, or after the current date and time when the name is null or blank. For example, three
     * points with "  Trip " land in folder "Trip".
     */
    private fun saveWayPoints(gpxTrackName: String?, wayPoints: ArrayList<WayPoint>?): LongArray? {
        if (wayPoints == null || wayPoints.size == 0) {
            return null
        }

        val name = if (gpxTrackName != null && !gpxTrackName.isBlank()) gpxTrackName.trim() else null
        if (wayPoints.size == 1) {
            name?.let {
                wayPoints[0].setName(it)
            }
        } else if (wayPoints.size > 1) {
            return insertWayPoints(name ?: DateFormatter.formatDateTime(java.util.Date(System.currentTimeMillis())), wayPoints)
        }

        return insertWayPoints(null, wayPoints)
    }

    /**
     * The format is taken from the argument or guessed from the uri; a format with no reader makes
     * the method return null. A SAXException from parsing is rethrown as an IOException carrying
     * its message. groupName is passed to saveWayPoints as the folder or single-point name.
     */
    @Throws(IOException::class, JSONException::class)
    fun importWayPoints(
        ctx: Context, formatOrNull: FileShareHelper.ExportFormat?, uri: Uri, groupName: String?,
        callback: ImportCallback?, importOptions: ImportOptions?
    ): LongArray? {
        val format = formatOrNull ?: FileShareHelper.formatFromUri(ctx, uri)
        // Formats outside these five map to null, which the elvis operator turns into an early
        // null return.
        val importer: TrackImporter = when (format) {
            GPX -> GpxReader(true)
            KML -> KmlReader()
            KMZ -> KmzReader(true)
            CSV -> CsvWayPointImporter()
            MIBEREN_WAYPOINT -> AtloWaypointImporter()
            else -> null
        } ?: return null
        try {
            val res = ImportResult()
            importer.importFromUri(ctx, res, uri, callback)
            return saveWayPoints(groupName, res.wayPoints)
        } catch (e: SAXException) {
            throw IOException(e.localizedMessage)
        }
    }

    /**
     * A given name gets the format's extension. Without one, the file name is built from the
     * localized waypoint label, the app name and the points. The file is placed in toDir and
     * returned, and the possibly null name goes on to the exporter.
     */
    fun writeExportFile(
        ctx: Context,
        type: FileShareHelper.ExportFormat,
        toDir: File,
        name: String?,
        wayPoints: List<WayPoint>
    ): File {
        val fileName = name?.let { FileShareHelper.withExtension(it, type) }
            ?: FileShareHelper.buildNameWithExtension(
                type, ctx.getString(AppResources2.waypoints), ctx.getString(ResourceIds2.app_name), wayPoints.toList()
            )
        val exportFauxTrack = File(toDir, fileName)

        // Photo files are attached only for KMZ and the WaypointArchiveExporter branch; any other
        // format throws IllegalArgumentException before a file is written.
        val exporter: Exporter = when (type) {
            GPX -> {
                val creator = ctx.getString(ResourceIdsH._app_gpx_creator)
                GpxWriter2(creator)
            }
            KML -> ContextHelper(ctx)
            KMZ -> {
                val hasPhotos = attachPhotoFiles(wayPoints)
                KmzExporter2(ctx, hasPhotos)
            }
            CSV -> WayPointCsvExporter()
            MIBEREN_WAYPOINT -> {
                // The has-photos result is not needed here because WaypointArchiveExporter takes
                // no such flag.
                attachPhotoFiles(wayPoints)
                WaypointArchiveExporter()
            }
            else -> throw IllegalArgumentException("unsupported format")
        }

        exporter.export(ctx, exportFauxTrack, wayPoints, name)
        return exportFauxTrack
    }

    companion object WayPointCompanion: LazyHolder<Context, WayPointRepository>(WaypointDatabaseFactory) {
        /**
         * The list holds four formats; the one handled by WaypointArchiveExporter is not in it,
         * although writeExportFile accepts it.
         */
        val exportFormats = listOf(GPX, KML, KMZ, CSV)

        fun getInstance(ctx: Context): WayPointRepository = getOrCreate(ctx)

        /**
         * Column list read by queryWayPoints; every name here must exist in the table after
         * onCreate or onUpgrade.
         */
        private val columns = arrayOf("_id", "name", "desc", "lat", "lon", "timestamp", "zoom", "icon", "hasAlt",
            "alt", "itemType", "isPinned", "autostop", "parentId", "global_id")

        /**
         * Builds a folder template at position 0,0 stamped with the current time; insertWayPoint
         * stores it with itemType 1 because it is visible.
         */
        fun createWayPoint(ctx: Context, name: String): WayPoint {
            val wayPoint = WayPoint(name, 0.0, 0.0, 0.0, System.currentTimeMillis())
            wayPoint.setDescription(ctx.getString(ResourceIds2.group_description))
            wayPoint.setVisible(true)
            return wayPoint
        }

        /**
         * Each point yields its name and description, a maps link and, when the preference allows,
         * coordinate lines; entries are numbered "1. ", "2. " only when there is more than one.
         * The text ends with a separator, the creator string and the store url.
         */
        fun buildShareText(activity: Activity, wps: List<WayPoint>): String {
            val cfm = CoordinateFormatManager(activity)
            val appCtx = activity.applicationContext
            val cf = CoordinateFormatFactory.getFormatter(appCtx)
            val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
            val withCoords = prefs.getBoolean("cb_share_wp_text_include_coordinates", true)
            // Any stored value other than "all" limits coordinates to the single line printed by
            // cf.
            val listingAllFormats = prefs.getString("pref_list_share_wp_coordinate_formats", "all") == "all"

            val wpsCount = wps.size
            val itemize = wpsCount > 1
            val sb = StringBuilder()
            wps.forEachIndexed { i, it ->
                val l = it.getLocation()
                if (itemize) {
                    sb.append("${i + 1}. ")
                }
                sb.append(describeWayPoint(appCtx, it) + "\n\n")
                sb.append(FileShareHelper.mapsLink(l))
                sb.append("\n\n")
                if (withCoords) {
                    sb.append(appCtx.getString(ResourceIds2.coordinates))
                    sb.append(":\n\n")
                    sb.append(cf.formatLocationWithContext(appCtx, l, " "))
                    sb.append("\n\n")
                    // The format returned by getDefaultFormat is left out of the list of other
                    // formats.
                    val formatToSkip = cfm.getDefaultFormat(appCtx)
                    val formats = ArrayList<CoordinateFormat>()
                    formats.addAll(cfm.formats)
                    formats.addAll(cfm.proj4Formats)
                    if (listingAllFormats) {
                        formats.forEach { cff ->
                            if (cff == formatToSkip) return@forEach
                            val formattedCoord =
                                cfm.formatCoordinate(appCtx, cff, it.latitude, it.longitude)
                            sb.append(formattedCoord)
                            sb.append(" (${cff.getLabel()})\n\n")
                        }
                    }
                }
            }

            sb // add a separator before attaching the app's store url
                .append("\n")
                .append("---")
                .append("\n")

                .append(appCtx.getString(ResourceIdsH._app_gpx_creator))
                .append("\n")
                .append(AppHelper.getStoreUrl(appCtx, true))


            return sb.toString()
        }

        /**
         * The description is appended in parentheses only when it is non-null and not blank. The
         * altitude line is added only when the waypoint has an altitude.
         */
        private fun describeWayPoint(context: Context, it: WayPoint): String {
            val result = StringBuilder()
            result.append(it.getName())
            if (it.getDescription()?.isBlank() == false) {
                result.append(" (${it.getDescription()})")
            }
            result.append("\n")
            if (it.hasAltitude()) {
                result.append(context.getString(AppResources2.altitude))
                result.append(": ")
                val alt = UnitFormatter.formatAltitude(it.altitude.toDouble(), null)
                result.append(alt.formatUnit(context))
            }
            return result.toString()
        }
    }
}
