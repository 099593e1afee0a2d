/*
 * Keeps a SQLite table of bulk map-tile downloads and turns its rows into CachedMapInfo objects
 * that can be passed between components as Parcelables. Each row records a download's layer, cache
 * file path, bounding box, zoom range and file counts. Instances come only through getInstance,
 * and every query and write shares the one writable database handle opened in the constructor.
 * Most methods are @Synchronized on the manager, so their database work runs one call at a time,
 * and getDownload, findOverlappingIds and hasDownloadedFiles all read through queryDownloads.
 * Deletes and updateDownloadValues report changed row IDs to a single RouteChangeListener, while
 * insertDownload and updateDownload do not notify it.
 */
package com.miberen.mapapp.manager

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import app.route.ListItem
import app.util.AppLog
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84
import java.util.UUID

/**
 * Handler for 'bulk downloads'.
 */
class BulkDownloadManager private constructor(context: Context) {

    /**
     * Opened once per manager from the application context, so the handle does not keep an
     * Activity alive; nothing in this class closes it.
     */
    val database: SQLiteDatabase = DatabaseHelper(context.applicationContext).writableDatabase

    /**
     * Single observer for deletions and value updates; setListener replaces it, and null turns
     * notifications off.
     */
    private var listener: RouteChangeListener? = null

    /**
     * Returns the IDs of other downloads that use the same cache file and whose bounding boxes
     * intersect this one's, or null when there are none. Throws IllegalArgumentException when the
     * ID has no row, and a row without a cache path or bbox makes the !! checks throw. Example:
     * downloads 5, 6 and 7 share one cache path and only 6's box intersects 5's, giving [6].
     */
    fun findOverlappingIds(id: Long): LongArray? {
        val info = getDownload(id) ?: throw IllegalArgumentException("The given bulk download does not exist!")
        val result = ArrayList<Long>()
        // Filtering by path in SQL and excluding the row itself leaves only the bbox test to run
        // in memory; a failed query yields null and so no candidates.
        val queryResult = queryDownloads("tcCachePath=? AND _id!=?", arrayOf(info.cachePath!!, "$id"))
        if (queryResult != null && queryResult.size > 0) {
            for (info2 in queryResult) {
                val overlaps = info2.bbox!!.intersects(info.bbox!!)
                if (overlaps) {
                    result.add(info2.id)
                }
            }
        }

        if (result.size > 0) return result.toLongArray()
        return null
    }

    /**
     * Builds one row from the layer, the area and the zoom range, stamps it with the current time
     * in milliseconds and inserts it; the optional item ID, counts and size default to -1.
     */
    @Synchronized
    fun insertDownload(
        ctx: Context,
        type: String,
        name: String,
        description: String?,
        mapLayer: TiledMapLayer,
        bbox: BBox84,
        fromZoom: Int,
        toZoom: Int,
        baseScale: Float,
        itemId: Long = -1,
        numFilesOverall: Long = -1,
        numFilesDownloaded: Long = -1,
        numFilesExisting: Long = -1,
        numFilesFailed: Long = -1,
        sizeBytes: Long = -1
    ): Long {
        // The schema marks type, tcCachePath, fileExt and complete as NOT NULL, so each always
        // gets a value here; description and fileExt fall back to an empty string.
        val cv = ContentValues().apply {
            put("name", name)
            put("type", type)
            put("pgr_desc", description ?: "")
            put("tcId", mapLayer.layerId)
            put("layerUUID", mapLayer.layerName)
            put("tileSize", mapLayer.tileSizeOverride)
            put("tcName", mapLayer.getLabel(ctx))
            put("fileExt", mapLayer.attribution ?: "")
            put("tcClassName", mapLayer.javaClass.name)
            // Throws NullPointerException before anything is written when no cache database file
            // can be resolved for the layer.
            val cacheFile = AppHelper.getLayerDatabaseFile(ctx, mapLayer)!!
            put("tcCachePath", cacheFile.absolutePath)
            put("fromZoom", fromZoom)
            put("toZoom", toZoom)
            put("baseScale", baseScale)
            put("itemID", itemId)
            put("bbox", bbox.toSerializedString())
            put("files_dl", numFilesDownloaded)
            put("files_existing", numFilesExisting)
            put("files_failed", numFilesFailed)
            put("files_overall", numFilesOverall)
            // The stored flag uses "at least": 60 downloaded plus 40 existing against 100 overall
            // gives 1. With the default -1 counts the check is -2 >= -1, so the row starts as
            // incomplete.
            val isComplete = numFilesDownloaded + numFilesExisting >= numFilesOverall
            put("complete", if (isComplete) 1 else 0)
            put("sizeBytes", sizeBytes)
            put("timestamp", System.currentTimeMillis())
        }
        // Returns the new row ID, or -1 when SQLiteDatabase.insert fails; the listener is not told
        // about inserts.
        return database.insert("bulkdownloads", "tcClassName", cv)
    }

    @Synchronized
    fun deleteDownload(id: Long) {
        // Does nothing once the handle is closed, and the listener hears only about a row that was
        // actually removed.
        if (database.isOpen) {
            val affected =
                database.delete("bulkdownloads", "_id=?", arrayOf(id.toString()))
            if (affected > 0) {
                listener?.onRoutesDeleted(RouteChangeListener.RouteType.BLK_DOWNLOAD, longArrayOf(id))
            }
        }
    }

    /**
     * Deletes all the given rows in one transaction. Either every delete is committed, or an
     * exception rolls them all back and the listener is not called. A null or empty list does
     * nothing. After a commit the listener receives every requested ID, including IDs that had no
     * row.
     */
    @Synchronized
    fun deleteDownloads(ids: ArrayList<Long>?) {
        if (ids == null || ids.size == 0) return

        val itemIds = LongArray(ids.size)

        database.beginTransaction()
        try {
            for (i in ids.indices) {
                database.delete("bulkdownloads", "_id=?", arrayOf(ids[i].toString()))
                itemIds[i] = ids[i]
            }

            database.setTransactionSuccessful()

        } finally {
            database.endTransaction()
        }

        listener?.onRoutesDeleted(RouteChangeListener.RouteType.BLK_DOWNLOAD, itemIds)
    }

    /**
     * Query for a single download via its row ID.
     *
     * @param id The row ID of the download.
     * @return Return a 'CachedMapInfo' or null if failed.
     */
    @Synchronized
    fun getDownload(id: Long): CachedMapInfo? {
        // _id is the primary key, so there is at most one match; a query failure and a missing row
        // both give null.
        val queryResult = queryDownloads("_id=?", arrayOf(id.toString()))
        return if (queryResult != null && queryResult.isNotEmpty()) queryResult.first() else null
    }

    /**
     * Retrieve the downloads based on the provided criteria.
     *
     * @param where   SQL WHERE-clause
     * @param whereArgs The args as strings.
     * @return Return a List or null..
     */
    @Synchronized
    fun queryDownloads(
        where: String? = null,
        whereArgs: Array<String>? = null,
        orderby: String = "timestamp DESC"
    ): ArrayList<CachedMapInfo>? {
        val result: ArrayList<CachedMapInfo> = ArrayList()
        try {

            // The stored complete and files_failed columns are not read; CachedMapInfo works out
            // completeness from the three file counts instead.
            val projection = arrayOf(
                "_id",
                "name",
                "pgr_desc",
                "tcId",
                "layerUUID",
                "tcName",
                "tcClassName",
                "itemID",
                "type",
                "tcCachePath",
                "fileExt",
                "fileSfx",
                "bbox",
                "fromZoom",
                "toZoom",
                "baseScale",
                "tileSize",
                "timestamp",
                "files_dl",
                "files_existing",
                "files_overall",
                "sizeBytes"
            )

            // use closes the cursor even when building an item throws.
            database.query("bulkdownloads", projection, where, whereArgs, null, null, orderby)
                ?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val info = CachedMapInfo().apply {
                            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                            description = cursor.getString(cursor.getColumnIndexOrThrow("pgr_desc"))
                            tcId = cursor.getLong(cursor.getColumnIndexOrThrow("tcId"))
                            layerUuid = cursor.getString(cursor.getColumnIndexOrThrow("layerUUID"))
                            tcName = cursor.getString(cursor.getColumnIndexOrThrow("tcName"))
                            className = cursor.getString(cursor.getColumnIndexOrThrow("tcClassName"))
                            itemId = cursor.getLong(cursor.getColumnIndexOrThrow("itemID"))
                            type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                            cachePath = cursor.getString(cursor.getColumnIndexOrThrow("tcCachePath"))
                            fileExt = cursor.getString(cursor.getColumnIndexOrThrow("fileExt"))
                            fileSuffix = cursor.getString(cursor.getColumnIndexOrThrow("fileSfx"))
                            val bboxStr = cursor.getString(cursor.getColumnIndexOrThrow("bbox"))
                            // A NULL bbox column leaves bbox at null.
                            if (bboxStr != null) bbox = BBox84.fromSerializedString(bboxStr)
                            fromZoom = cursor.getInt(cursor.getColumnIndexOrThrow("fromZoom"))
                            toZoom = cursor.getInt(cursor.getColumnIndexOrThrow("toZoom"))
                            tileSize = cursor.getInt(cursor.getColumnIndexOrThrow("tileSize"))
                            // baseScale is declared DOUBLE in the schema and is read back narrowed
                            // to Float.
                            baseScale = cursor.getFloat(cursor.getColumnIndexOrThrow("baseScale"))
                            timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
                            filesDownloaded =
                                cursor.getLong(cursor.getColumnIndexOrThrow("files_dl"))
                            filesExisting =
                                cursor.getLong(cursor.getColumnIndexOrThrow("files_existing"))
                            filesOverall =
                                cursor.getLong(cursor.getColumnIndexOrThrow("files_overall"))
                            sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow("sizeBytes"))
                        }

                        result.add(info)
                    }
                }

        } catch (e: Exception) {
            // Any exception is logged and turns the whole result into null, including a column
            // that getColumnIndexOrThrow cannot find. A query that matches no rows returns an
            // empty list instead.
            AppLog.logErrorTagged(e)
            return null
        }

        return result
    }

    /**
     * Returns only the _id values of rows matching the selection, in whatever order SQLite yields
     * them since no ORDER BY is given. Gives null on a null cursor or any exception, and an empty
     * list when nothing matches.
     */
    @Synchronized
    fun queryIds(selection: String, whereArgs: Array<String>): ArrayList<Long>? {
        val result: ArrayList<Long> = ArrayList()

        try {
            val projection = arrayOf(
                "_id",
                "name",
                "tcId",
                "itemID",
                "type",
                "tcCachePath",
                "fileExt",
                "fileSfx",
                "bbox",
                "fromZoom",
                "toZoom",
                "baseScale",
                "tileSize"
            )

            database.query("bulkdownloads", projection, selection, whereArgs, null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
                        } while (cursor.moveToNext())
                    }
                } ?: return null

        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            return null
        }

        return result
    }

    /**
     * Get the layer for this DB entry.
     */
    fun getLayerFor(ctx: Context, cachedMapInfo: CachedMapInfo): TiledMapLayer? {
        // Tries three lookups in turn and returns the first layer found. First comes the stored
        // UUID when it parses, then the numeric tcId, then the class name. Returns null at once
        // when no layer manager is available.
        val layerManager = MapAppSpecificsProvider.get(ctx).getLayerManager(ctx) ?: return null
        ILayerManager.LayerId.parseUuid(cachedMapInfo.layerUuid)?.let {
            val layer =
                layerManager.getTiledMapLayer(ctx, ILayerManager.LayerId(it))
            if (null != layer) return layer
        }

        val layer = layerManager.getTiledMapLayer(ctx, ILayerManager.LayerId(cachedMapInfo.tcId))
        if (null != layer) return layer

        cachedMapInfo.className?.let {
            val infos = layerManager.getLayerInfos("class=?", arrayOf(it))
            // The class name is used only when exactly one layer info matches; zero or several
            // matches fall through to null.
            if (infos.size == 1) {
                return layerManager.getTiledMapLayer(ctx, ILayerManager.LayerId(infos.first().layerId))
            }
        }
        return null
    }

    /**
     * True when at least one tile was downloaded or already present, e.g. 0 downloaded and 3
     * existing gives true; throws IllegalArgumentException for an unknown ID.
     */
    fun hasDownloadedFiles(id: Long): Boolean {
        val download = getDownload(id) ?: throw IllegalArgumentException("The given bulk download does not exist!")
        return download.filesDownloaded + download.filesExisting > 0
    }

    fun setListener(listener: RouteChangeListener?) {
        this.listener = listener
    }

    /**
     * Overwrites the zoom range, description, counts, size, completion flag and timestamp of one
     * row, leaving name, type, layer fields and bbox as inserted. Unlike updateDownloadValues it
     * does not notify the listener, and an unknown ID changes no row.
     */
    @Synchronized
    fun updateDownload(
        ctx: Context,
        id: Long,
        description: String?,
        tcInfo: TiledMapLayer,
        fromZoom: Int,
        toZoom: Int,
        numFilesOverall: Long,
        numFilesDownloaded: Long,
        numFilesExisting: Long,
        numFilesFailed: Long,
        sizeBytes: Long
    ) {
        val cv = ContentValues().apply {
            put("fromZoom", fromZoom)
            put("toZoom", toZoom)
            put("pgr_desc", description ?: "")
            val cacheFile = AppHelper.getLayerDatabaseFile(ctx, tcInfo)
            // When no cache file can be resolved, the stored path is left as it was rather than
            // cleared.
            cacheFile?.absolutePath?.let { put("tcCachePath", it) }
            put("files_dl", numFilesDownloaded)
            put("files_existing", numFilesExisting)
            put("files_failed", numFilesFailed)
            put("files_overall", numFilesOverall)
            // Here the flag needs an exact match: 60 + 40 against 100 gives 1, while 60 + 50
            // against 100 gives 0.
            put("complete", if (numFilesDownloaded + numFilesExisting == numFilesOverall) 1 else 0)
            put("sizeBytes", sizeBytes)
            put("timestamp", System.currentTimeMillis())
        }

        database.update("bulkdownloads", cv, "_id=?", arrayOf(id.toString()))
    }

    /**
     * @param id The row ID.
     * @param values The values objects.
     * @return The number of affected rows.
     */
    @Synchronized
    fun updateDownloadValues(id: Long, values: ContentValues): Int {
        // The values go straight into the row, so their keys must be bulkdownloads column names;
        // the listener hears about the change only when a row matched.
        val affected = database.update("bulkdownloads", values, "_id=?", arrayOf(id.toString()))
        if (affected > 0) {
            listener?.onRouteChanged(RouteChangeListener.RouteType.BLK_DOWNLOAD, longArrayOf(id))
        }
        return affected
    }

    /**
     * The helper class for the bulk download database.
     */
    class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "bulkdownloads.db", null, 11) {
        companion object {
            /**
             * Full schema for version 11, including layerUUID; type, tcCachePath, fileExt and
             * complete must be supplied by every insert.
             */
            private val createTableSql =
                "CREATE TABLE IF NOT EXISTS bulkdownloads (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + "name  TEXT, " + "type TEXT NOT NULL, " + "pgr_desc TEXT, " + "itemID INTEGER, " + "tcId INTEGER, " + "layerUUID TEXT, " + "tcName TEXT, " + "tcClassName TEXT, " + "tcCachePath TEXT NOT NULL, " + "fileExt TEXT NOT NULL, " + "fileSfx TEXT, " + "bbox TEXT, " + "fromZoom INTEGER, " + "toZoom INTEGER, " + "baseScale DOUBLE, " + "tileSize INTEGER, " + "complete INTEGER NOT NULL, " + "files_overall INTEGER, " + "files_dl INTEGER, " + "files_existing INTEGER, " + "files_failed INTEGER, " + "sizeBytes INTEGER, " + "timestamp INTEGER);"

        }

        /**
         * Builds the current schema directly, so a newly created database never goes through
         * onUpgrade.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTableSql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Files older than version 10 are not migrated: the table is dropped and recreated
            // inside a transaction, so all their stored downloads are lost.
            if (oldVersion < 10) {
                try {
                    db.beginTransaction()
                    db.execSQL("DROP TABLE IF EXISTS bulkdownloads")
                    db.execSQL(createTableSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // a table recreated above already has the layerUUID column
            if (oldVersion >= 10 && oldVersion < 11 && newVersion >= 11) {
                AppLog.log("Upgrading database from version $oldVersion to $newVersion")
                // Rows that already exist get NULL in the new layerUUID column.
                db.execSQL("ALTER TABLE bulkdownloads ADD COLUMN layerUUID TEXT;")
            }
        }

    }

    /**
     * Captures the minimum amount of data needed to show a map view with the
     * cached stuff.
     */
    class CachedMapInfo() : ListItem, Parcelable {
        var description: String? = null

        /**
         * Backing value for id, so the Kotlin property and the ListItem getId() override can share
         * one stored value.
         */
        private var rowId: Long = 0
        var id: Long
            /**
             * Renaming the JVM getter avoids a clash with the getId() override below, which would
             * otherwise have the same signature.
             */
            @JvmName("getRowIdValue") get() = rowId
            set(value) {
                rowId = value
            }
        override fun getId(): Long = rowId


        /**
         * ID of the Layer from the LayerManager.
         */
        var tcId: Long = 0

        /**
         * UUID of the Layer.
         */
        var layerUuid: String? = null

        /**
         * The layer name as of LayerManager.
         */
        var tcName: String? = null

        /**
         * The layer class name.
         */
        var className: String? = null

        /**
         * ID of the related item.
         */
        var itemId: Long = -1

        /**
         * The type of download.
         */
        var type: String? = null

        /**
         * The name of the object - if any.
         */
        var name: String? = null

        /**
         * The path to where the map files reside.
         */
        var cachePath: String? = null

        /**
         * The file extension of the map files.
         */
        var fileExt: String? = null

        /**
         * Extra suffix for the file.
         */
        var fileSuffix: String? = null

        /**
         * The boundary.
         */
        var bbox: BBox84? = null

        /**
         * Start zoom level for the download.
         */
        var fromZoom: Int = 0

        /**
         * 'To' zoom level for the download/overview.
         */
        var toZoom: Int = 0

        /**
         * The tile size as given by the layer.
         */
        var tileSize: Int = 0

        /**
         * The base scale.
         */
        var baseScale: Float = 0f

        /**
         * When the data was cached/refreshed.
         */
        var timestamp: Long = 0

        /**
         * Counts are read from files_dl, files_existing and files_overall; rows inserted with the
         * defaults hold -1 in these and in sizeBytes.
         */
        var filesDownloaded: Long = 0
        var filesExisting: Long = 0
        var filesOverall: Long = 0

        var sizeBytes: Long = 0

        /**
         * Needs an exact match: 60 existing plus 40 downloaded with 100 overall is complete, while
         * 110 against 100 is not.
         */
        val isComplete: Boolean
            get() = filesExisting + filesDownloaded == filesOverall

        /**
         * Field order here must match the Parcel constructor exactly, because a Parcel stores no
         * field names; bbox goes last, as its serialized string or null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeLong(tcId)
            parcel.writeString(layerUuid)
            parcel.writeString(tcName)
            parcel.writeString(className)
            parcel.writeLong(itemId)
            parcel.writeString(type)
            parcel.writeString(name)
            parcel.writeString(cachePath)
            parcel.writeString(fileExt)
            parcel.writeString(fileSuffix)
            parcel.writeInt(fromZoom)
            parcel.writeInt(toZoom)
            parcel.writeInt(tileSize)
            parcel.writeFloat(baseScale)
            parcel.writeLong(timestamp)
            parcel.writeLong(filesDownloaded)
            parcel.writeLong(filesExisting)
            parcel.writeLong(filesOverall)
            parcel.writeLong(sizeBytes)
            parcel.writeString(bbox?.toSerializedString())
        }

        /**
         * No file descriptors are written into the parcel, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Reads the fields back in the same order writeToParcel wrote them, starting from the
         * empty primary constructor's defaults.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readLong()
            tcId = parcel.readLong()
            layerUuid = parcel.readString()
            tcName = parcel.readString()
            className = parcel.readString()
            itemId = parcel.readLong()
            type = parcel.readString()
            name = parcel.readString()
            cachePath = parcel.readString()
            fileExt = parcel.readString()
            fileSuffix = parcel.readString()
            fromZoom = parcel.readInt()
            toZoom = parcel.readInt()
            tileSize = parcel.readInt()
            baseScale = parcel.readFloat()
            timestamp = parcel.readLong()
            filesDownloaded = parcel.readLong()
            filesExisting = parcel.readLong()
            filesOverall = parcel.readLong()
            sizeBytes = parcel.readLong()
            // A null string means the sender had no bbox, and bbox then stays null.
            parcel.readString()?.let {
                bbox = BBox84.fromSerializedString(it)
            }
        }

        /**
         * Named CREATOR so the Parcelable machinery finds it as the static CREATOR field of
         * CachedMapInfo.
         */
        companion object CREATOR : Parcelable.Creator<CachedMapInfo> {
            override fun createFromParcel(parcel: Parcel): CachedMapInfo = CachedMapInfo(parcel)

            /**
             * Returns an array of null slots for the caller to fill.
             */
            override fun newArray(size: Int): Array<CachedMapInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * Passes the private constructor to LazyHolder, and getInstance delegates to its getOrCreate
     * with the given context, so callers never construct the manager directly.
     */
    companion object : LazyHolder<Context, BulkDownloadManager>(::BulkDownloadManager) {
        fun getInstance(ctx: Context) = getOrCreate(ctx)
    }
}
