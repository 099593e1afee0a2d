package com.miberen.mapapp.manager

import android.content.ContentValues
import android.content.Context
import android.database.CursorWindow
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.provider.BaseColumns

import androidx.preference.PreferenceManager

import app.geo.features.FeatureCollection
import app.jpc.ui.MapConfig
import app.util.AppLog
import app.util.GeoUtils
import app.util.ScreenHelper
import util.compress
import util.decompress

import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.FolderItemManager
import com.miberen.mapapp.RouteListenerSource
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

import R.GeoJsonFileExporter
import R.GeoJsonReader
import R.KmlExporter

import app.selection.ItemSelection

import kotlin.math.min

/**
 * The GeoJSON shape store.
 *
 * @param ctx context
 */
class ShapeStore private constructor(ctx: Context) : DatabaseProvider, FolderItemManager, RouteListenerSource {

    private val database: SQLiteDatabase

    private val compressionEnabled = true
    /**
     * GeoJSON is compressed only when its UTF-8 form is at least 1024 bytes. For example, 1023
     * bytes are stored raw and 1024 bytes are compressed. The "compressed" column records which
     * case applies, so every writer must set it together with geojson_blob.
     */
    private val compressThreshold = 1024L

    init {
        val appCtx = ctx.applicationContext
        // Only the application context is handed to the helper.
        database = ShapeDbHelper(appCtx).writableDatabase

        try {
            // Raises the cursor window to 16 MB through reflection so one large geojson_blob row
            // fits in a single window when read. If the field can't be reached, the error is
            // logged and the platform default size stays in effect.
            val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize") // cache size = 16MB
            field.isAccessible = true
            field[null] = 16 * 1024 * 1024
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    override fun getDatabase(): SQLiteDatabase {
        return database
    }

    /**
     * Export the given items in the given format.
     *
     * @param ctx The context
     * @param format The format
     * @param toDir The directory to write to
     * @param fileName The file name
     * @param itemIDs the items IDs to export
     * @return The created file or 'null' on errors
     */
    override fun exportData(ctx: Context, format: FileShareHelper.ExportFormat, toDir: File, fileName: String?, itemIDs: LongArray): File? {
        // Only the first ID is exported. The result is null when the array is empty, the item is
        // unknown, or its features can't be loaded.
        itemIDs.firstOrNull()?.let {
            findItem(it)?.let { shapeInfo ->
                val fName = if (fileName != null) FileShareHelper.withExtension(fileName, format)
                else FileShareHelper.withExtension("Shape_${shapeInfo.id})", format)

                val dest = File(toDir, fName)
                loadFeatures(ctx, it)?.let {ftCollection ->
                    val exporter = when(format) {
                        FileShareHelper.ExportFormat.KML -> KmlExporter()
                        else -> GeoJsonFileExporter()
                    }
                    return exporter.write(ctx, dest, ftCollection)
                }
            }
        }

        return null
    }

    /**
     * Delete the given items.
     *
     * @param items The items to delete.
     */
    fun deleteItems(items: List<TimedLocationItem>?) {
        if (items.isNullOrEmpty()) return

        val toDelete = ArrayList<TimedLocationItem>()
        val children = ItemSelection(IdEquality())
        for (item in items) {
            // Visible items are the folders produced by queryItems. Their direct children are
            // looked up by parentId below, and non-folder items are deleted directly.
            if (item.isVisible()) toDelete.add(item)
            else {
                children.add(item)
            }
        }
        if (toDelete.size > 0) {
            for (item in toDelete) {
                val fromDb = queryChildren(item.id)
                if (fromDb.isNotEmpty()) children.addAll(fromDb)
            }
        }

        val deletedIds = ArrayList<Long>()
        database.beginTransaction()
        try {
            // Children are deleted before their parents. Everything, including the thumbs, is
            // committed or rolled back as one transaction.
            for (item in children) {
                database.delete("shapes", "_id=?", arrayOf(item.id.toString()))
                deletedIds.add(item.id)
            }
            for (item in toDelete) {
                database.delete("shapes", "_id=?", arrayOf(item.id.toString()))
                deletedIds.add(item.id)
            }
            deleteThumbs(deletedIds)

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete thumbs for given shape IDs.
     *
     * @param shapeIds The IDs of the shapes you want to delete the thumb for.
     */
    private fun deleteThumbs(shapeIds: List<Long>) {
        if (shapeIds.isEmpty()) return

        val db = database
        // When called from deleteItems or inside another open transaction, this one nests in the
        // outer transaction and commits only with it.
        db.beginTransaction()
        try {
            for (shapeId in shapeIds) {
                db.delete("shape_thumbs", "shapeId=?", arrayOf(shapeId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Find the [TimedLocationItem]
     *
     * @param id The ID of the shape you want.
     * @return The found [TimedLocationItem] or 'null' if none could be found.
     */
    private fun findItem(id: Long): TimedLocationItem? {
        return queryItems("_id =?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Load the [FeatureCollection] for the given ID.
     *
     * @param ctx The context
     * @param id The items ID
     *
     * @return The loaded [FeatureCollection] or 'null' on errors.
     */
    fun loadFeatures(ctx: Context, id: Long): FeatureCollection? {
        try {
            val mapConfigInfo = findItem(id)

            database.query("shapes",
                arrayOf(BaseColumns._ID, "compressed", "geojson_blob"),
                "${BaseColumns._ID}=?",
                arrayOf(id.toString()),
                null, null, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    // The per-row flag, not the blob size, decides whether to decompress, so raw
                    // and compressed rows can sit side by side in the table.
                    val compressedFlag = cursor.getInt(cursor.getColumnIndexOrThrow("compressed")) > 0
                    val blobGeoJSON = cursor.getBlob(cursor.getColumnIndexOrThrow("geojson_blob"))

                    val geoJson =
                        if (compressedFlag) String(decompress(blobGeoJSON))
                        else String(blobGeoJSON)

                    val reader = GeoJsonReader(ctx)
                    val ftc = reader.parseString(ctx, geoJson)
                    // Attaches the stored item so the caller has the item's info together with the
                    // features.
                    ftc.mapContext = mapConfigInfo
                    return ftc
                }
            }
        } catch (oom: OutOfMemoryError) {
            AppLog.e(oom)
        }

        return null
    }

    /**
     * Query [TimedLocationItem] instance from the database.
     *
     * @param selection The optional selection clause
     * @param selectionArgs Any optional arguments.
     * @param orderBy Optional ORDER
     * @param limit Optional LIMIT clause.
     * @return A list of items matching the query, could be empty, never 'null'.
     */
    fun queryItems(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String? = "itemType DESC",
        limit: String? = null
    ): ArrayList<TimedLocationItem> {
        val items = ArrayList<TimedLocationItem>()
        try {
            database.query(
                "shapes", arrayOf(BaseColumns._ID, "name", "desc", "time", "isPinned", "cLat", "cLon", "bbox", "parentId", "itemType"),
                selection, selectionArgs, null, null, orderBy ?: "${BaseColumns._ID} DESC", limit
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))
                    val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    val desc = cursor.getString(cursor.getColumnIndexOrThrow("desc"))
                    val time = cursor.getLong(cursor.getColumnIndexOrThrow("time"))

                    val cLat = cursor.getDouble(cursor.getColumnIndexOrThrow("cLat"))
                    val cLon = cursor.getDouble(cursor.getColumnIndexOrThrow("cLon"))
                    val location = Location("").apply {
                        latitude = cLat
                        longitude = cLon
                    }

                    // itemType 1 marks a folder and 0 a shape. The folder flag is passed to the
                    // constructor and also stored as visibility, which deleteItems relies on.
                    val itemType = cursor.getInt(cursor.getColumnIndexOrThrow("itemType"))

                    val shapeInfo = TimedLocationItem(id, name, time, desc, itemType == 1).apply {
                        this.location = location
                        setVisible(itemType == 1)
                        // The parentId column is carried in the item's timestamp property.
                        timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("parentId"))
                        // isPinned is exposed as read-only. updatePinned writes isReadOnly() back
                        // to the same column.
                        setReadOnly(cursor.getInt(cursor.getColumnIndexOrThrow("isPinned")) > 0)
                    }
                    items.add(shapeInfo)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and the rows read so far are returned, never null.
            AppLog.e(e)
        }

        return items
    }

    /**
     * Query the children of given parent.
     *
     * @param parentId The ID of the parent.
     * @return A list of found items, could be empty.
     */
    private fun queryChildren(parentId: Long): ArrayList<TimedLocationItem> {
        return queryItems(
            "parentId =?",
            arrayOf(parentId.toString()),
            orderBy = "itemType DESC"
        )
    }

    /**
     * Get the child items of this shape.
     *
     * @return A list, could be empty, never 'null'.
     */
    override fun getChildItems(parentId: Long): List<TimedLocationItem> {
        return queryChildren(parentId)
    }

    /**
     * Move the given items
     */
    override fun moveItems(itemIDs: LongArray, parentId: Long) {
        database.beginTransaction()
        try {
            for (itemID in itemIDs) {
                // All moves are applied in one transaction, so either every item gets the new
                // parent or none does.
                database.update("shapes", ContentValues().apply {
                    put("parentId", parentId)
                }, "_id=?", arrayOf(itemID.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Create a new folder.
     *
     * @param ctx The context
     * @param name The name for the folder
     * @return The ID of the folder or '-1' on errors.
     */
    override fun createFolder(ctx: Context, name: String): Long {
        return try {
            val cv = ContentValues()
            cv.put("uuid", UUID.randomUUID().toString())
            cv.put("name", name)
            cv.put("time", System.currentTimeMillis())
            // Folders hold no geojson_blob. Only their name, time and type are stored.
            cv.put("itemType", 1) // 0 -> shape, 1 -> folder

            val db = database
            // insertOrThrow turns a failed insert into an exception, which the catch maps to -1.
            db.insertOrThrow("shapes", "name", cv)
        } catch (e: Exception) {
            AppLog.e(e)
            -1
        }
    }

    /**
     * Find the items for the given IDs.
     *
     * @param ids The IDs of the items you want to retrieve
     * @return A (maybe empty) list of found items, never 'null'.
     */
    fun findItems(ids: LongArray): List<TimedLocationItem> {
        val items = mutableListOf<TimedLocationItem>()
        database.beginTransaction()
        try {
            // Lookup errors are caught inside the transaction, so it still ends successfully and
            // the items found so far are returned.
            try {
                for (id in ids) {
                    findItem(id)?.apply {
                        items.add(this)
                    }
                }
            } catch (e: Exception) {
                AppLog.e(e)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return items
    }

    /**
     * Get all items that are marked as 'pinned'.
     */
    fun getPinnedItems(): List<TimedLocationItem> {
        // ContentValues stores a Boolean as 1 or 0, so "1" matches rows pinned through
        // updatePinned.
        return queryItems("isPinned ==?", arrayOf("1"))
    }

    /**
     * Import the FeatureCollections to the shapes store.
     *
     * @return A list of created shape IDs.
     */
    fun importFeatureCollections(ctx: Context, ftCollections: List<FeatureCollection>, name: String?): List<Long> {
        if (ftCollections.isEmpty()) return emptyList()

        // The folder is created before and outside the transaction below. If createFolder fails it
        // returns -1, and the shapes are then stored without a parent.
        val parentId = if (name != null) createFolder(ctx, name) else -1L

        val createdIds = mutableListOf<Long>()
        database.beginTransaction()
        try {
            for (ftc in ftCollections) {
                // Collections without a mapContext are skipped, so the result can be shorter than
                // the input.
                val mapConfigInfo = ftc.mapContext ?: continue

                val bbox = ftc.bounds
                val cv = ContentValues().apply {
                    put("uuid", UUID.randomUUID().toString())
                    put("name", mapConfigInfo.getName())
                    mapConfigInfo.label?.apply {
                        put("desc", this)
                    }
                    put("time", System.currentTimeMillis())
                    val center = bbox.getCenter()
                    put("cLat", center.latitude)
                    put("cLon", center.longitude)
                    put("bbox", bbox.toSerializedString())

                    val geoJsonStr = ftc.toGeoJson().toString()
                    val rawBytes = geoJsonStr.toByteArray(Charsets.UTF_8)

                    val doCompress = compressionEnabled && rawBytes.size >= compressThreshold
                    val finalBytes = if (doCompress) compress(rawBytes) else rawBytes
                    put("geojson_blob", finalBytes)
                    put("compressed", if (doCompress) 1 else 0)
                    // Leaving parentId unset keeps the column default of -1, meaning no parent.
                    if (parentId != -1L) put("parentId", parentId)
                }

                // insert returns -1 on failure, and that value is added to the result as is.
                val newId = database.insert("shapes", "name", cv)
                createdIds.add(newId)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return createdIds
    }

    /**
     * Insert the [FeatureCollection] into the store.
     *
     * @param featureCollection The [FeatureCollection]
     * @param name The name to use for the store.
     * @param desc An optional description
     *
     * @return The ID for the created database entry or '-1L' on errors.
     */
    fun insertFeatureCollection(featureCollection: FeatureCollection, name: String, desc: String? = null): Long {
        val geoJSONStr = featureCollection.toGeoJson().toString()
        return insertShape(geoJSONStr, featureCollection.bounds, name, desc)
    }

    /**
     * Insert the shape to the database.
     */
    private fun insertShape(geoJSON: String, bbox: BBox84, name: String, desc: String?): Long {
        val cv = ContentValues().apply {
            put("uuid", UUID.randomUUID().toString())
            put("name", name)
            if (desc != null) put("desc", desc)
            put("time", System.currentTimeMillis())
            val center = bbox.getCenter()
            put("cLat", center.latitude)
            put("cLon", center.longitude)
            put("bbox", bbox.toSerializedString())
            val rawBytes = geoJSON.toByteArray(Charsets.UTF_8)
            val doCompress = compressionEnabled && rawBytes.size >= compressThreshold
            val finalBytes = if (doCompress) compress(rawBytes) else rawBytes
            put("geojson_blob", finalBytes)
            put("compressed", if (doCompress) 1 else 0)
        }

        return database.insert("shapes", "name", cv)
    }

    /**
     * Count all shapes in the store.
     *
     * @return The count of all shapes found in the store. Returns '-1' on errors.
     */
    fun countAll(): Long {
        return try {
            database.compileStatement("SELECT COUNT(${BaseColumns._ID}) FROM shapes").simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.e(e)
            -1
        }
    }

    /**
     * Get the child count for the given parent id.
     *
     * @param parentId The ID of the parent.
     *
     * @return The number of children, or '-1' on errors.
     */
    fun countChildren(parentId: Long): Int {
        return try {
            // parentId is a Long, so only digits and a sign end up in the SQL text.
            database.compileStatement("SELECT COUNT(${BaseColumns._ID}) FROM shapes WHERE parentId=$parentId").simpleQueryForLong().toInt()
        } catch (e: Exception) {
            AppLog.e(e)
            -1
        }
    }

    /**
     * Load the thumb bitmap for the given shape ID.
     *
     * @param shapeId The ID of the shape to load the thumb for.
     *
     * @return Create a bitmap for the thumb or 'null' if none can be created.
     */
    fun loadThumbnail(shapeId: Long): Bitmap? {
        var bmp: Bitmap? = null

        try {
            database.query("shape_thumbs", arrayOf("shapeId", "thumb_blob"), "shapeId=?", arrayOf(shapeId.toString()), null, null, null).use { c ->
                if (c.moveToFirst()) {
                    val blob = c.getBlob(c.getColumnIndexOrThrow("thumb_blob"))
                    // decodeStream returns null for data it can't decode, so the result may still
                    // be null.
                    if (blob != null) bmp = BitmapFactory.decodeStream(ByteArrayInputStream(blob))
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
            bmp = null
        }

        return bmp
    }

    /**
     * Save the given [Bitmap] as PNG to the database.
     *
     * @param shapeId The ID of the shape the thumb is for.
     * @param bmp The thumbnail that should get saved as PNG.
     */
    fun saveThumbnail(shapeId: Long, bmp: Bitmap) {
        // -1 is the failure result of the insert methods, so no thumb is stored for a failed
        // insert.
        if (shapeId == -1L) return

        val boas = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, boas)

        val cv = ContentValues()
        cv.put("shapeId", shapeId)
        cv.put("thumb_blob", boas.toByteArray())
        // Each call inserts a new row. loadThumbnail reads the first row found for the shape.
        database.insert("shape_thumbs", null, cv)
    }

    /**
     * Update the shape item.
     *
     * @param shapeInfo The item to update.
     */
    fun updatePinned(shapeInfo: TimedLocationItem) {
        val cv = ContentValues()
        cv.put("isPinned", shapeInfo.isReadOnly())
        database.update("shapes", cv, "_id=?", arrayOf(shapeInfo.id.toString()))
    }

    /**
     * Update the given shape.
     *
     * @param name The new name for the shape.
     * @param desc The new DESC for the shape.
     */
    fun updateItemInfo(id: Long, name: String, desc: String) {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("desc", desc)
        cv.put("time", System.currentTimeMillis())
        database.update("shapes", cv, "_id=?", arrayOf(id.toString()))
    }

    /**
     * Replace the stored features of the shape (e.g. after its style was changed).
     */
    fun updateFeatures(id: Long, featureCollection: FeatureCollection) {
        val rawBytes = featureCollection.toGeoJson().toString().toByteArray(Charsets.UTF_8)
        val doCompress = compressionEnabled && rawBytes.size >= compressThreshold
        val cv = ContentValues()
        cv.put("geojson_blob", if (doCompress) compress(rawBytes) else rawBytes)
        cv.put("compressed", if (doCompress) 1 else 0)
        cv.put("time", System.currentTimeMillis())
        database.update("shapes", cv, "_id=?", arrayOf(id.toString()))
        // Drops the old thumbnail so a stale image of the previous features is not shown.
        deleteThumbs(listOf(id))
    }

    companion object : LazyHolder<Context, ShapeStore>({ ShapeStore(it) }) {

        fun getInstance(ctx: Context): ShapeStore = getOrCreate(ctx)

        /**
         * Create a fitting [MapConfig] for the given [FeatureCollection].
         *
         * @param ctx The context
         * @param ftCollection The data.
         *
         * @return The config for being able to show the same content in a map view.
         */
        fun mapConfigFor(ctx: Context, ftCollection: FeatureCollection): MapConfig {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // -1 means no layer was chosen. If no layer is found, the OSM Mapnik tile cache is
            // used instead.
            val mapLayerLayerId = prefs.getLong("map.layer.id", -1L)
            val dbLayerMgr = DbLayerManager.getInstance(ctx)
            val tmc: TiledMapLayer = dbLayerMgr.getTiledMapLayer(ctx, ILayerManager.LayerId(mapLayerLayerId))
                ?: AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()

            val bbox = ftCollection.bounds
            val screenRect = ScreenHelper.getScreenRect(ctx)
            // Fitting the bounds into a square of the shorter screen side keeps the whole shape
            // visible in either orientation.
            val smallestScreenSide = min(screenRect.height(), screenRect.width())
            val zoomLevel = GeoUtils.zoomLevelFor(
                bbox, smallestScreenSide, smallestScreenSide
            )
            return MapConfig(tmc, bbox.getCenter(), zoomLevel)
        }

    }

    /**
     * Handle database creation and upgrades.
     *
     * @param ctx The [Context].
     */
    class ShapeDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // parentId defaults to -1 (top level) and itemType to 0 (shape). Both defaults are
            // assumed by the queries and inserts above.
            db.execSQL("CREATE TABLE IF NOT EXISTS shapes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "uuid TEXT, " +
                    "name TEXT, " +
                    "desc TEXT," +
                    "time INTEGER," +
                    "cLat DOUBLE, " +
                    "cLon DOUBLE," +
                    "bbox TEXT, " +
                    "geojson_blob BLOB," +
                    "compressed INTEGER DEFAULT 0," +
                    "isPinned INTEGER DEFAULT 0," +
                    "parentId INTEGER DEFAULT -1," +
                    "itemType INTEGER DEFAULT 0)")

            // Fresh installs get the thumbs table here, so onUpgrade runs only for databases
            // created at version 1.
            db.execSQL(thumbsSql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                // Version 2 added shape_thumbs. IF NOT EXISTS makes running this again harmless.
                db.execSQL(thumbsSql)
            }
        }

        private val thumbsSql =
            "CREATE TABLE IF NOT EXISTS shape_thumbs (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "shapeId INTEGER, " +
                    "thumb_blob BLOB" +
                    ")"

        companion object {
            const val DATABASE_NAME = "shapes.db"
            const val DATABASE_VERSION = 2
        }
    }
}
