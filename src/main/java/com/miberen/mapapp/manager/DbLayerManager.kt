/*
 * Keeps a catalog of map tile layers in an SQLite table and turns its rows into live TiledMapLayer
 * objects. LayersDbHelper creates or migrates the schema. Each insert method writes one row with a
 * fresh random UUID and reads it back through getLayerInfo, and getLayerInfos maps cursor rows to
 * LayerInfo. getTiledMapLayer and getTiledMapLayerByName build the stored class by reflection in
 * createLayerInstance and attach a parent layer found by class name; getTiledMapLayer also keeps
 * error-free instances in layerCache. Layers report back to this manager, which parks
 * network-retry failures until a connectivity broadcast triggers prepare again.
 */
package com.miberen.mapapp.manager

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.provider.BaseColumns
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.LocalRenderedTileLayer
import com.miberen.mapapp.LocalTiledMapLayer
import com.miberen.mapapp.LayerProvider
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.OutOfBoundsTileLayer
import com.miberen.mapapp.TileLayerSpec
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import app.util.AppLog
import app.util.FileUtils2
import mbtiles.MBTilesMetadata

/**
 * Provides (WMS) Layers from an SQLite database.
 *
 */
class DbLayerManager internal constructor(
    ctx: Context

) : ILayerManager, TiledMapLayer.TileLayerListener {

    /**
     * Application context used for the database path, receiver registration and layer preparation,
     * so the long-lived manager holds no shorter-lived Context.
     */
    private val appCtx = ctx.applicationContext
    /**
     * Opens "layers.db" at DB_VERSION. A fresh install goes through onCreate only, and an existing
     * file goes through the stepwise onUpgrade.
     */
    class LayersDbHelper(
        private val context: Context
    ) : SQLiteOpenHelper(context, "layers.db", null, DB_VERSION) {

        /**
         * Resolved once per helper and used only by onCreate to seed the initial rows.
         */
        private val mapAppSpecifics: LayerProvider = MapAppSpecificsProvider.get(context)

        /**
         * The CREATE statement already contains every column added by later upgrade steps, so a
         * fresh database is at the current schema without running onUpgrade. A SQLException here
         * is logged and not rethrown.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // Flag columns store 0/1 and are read back as "> 0". overlay stores a
                // TiledMapLayer.LayerType ordinal, and bbox holds the text from
                // BBox84.toSerializedString.
                val sql1 =
                    ("CREATE TABLE IF NOT EXISTS layers ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                            // A label
                            + "label TEXT,"
                            // A longer description
                            + "desc TEXT,"
                            + "uuid TEXT," // UUID of the layer
                            + "category TEXT,"
                            + "class TEXT," // The (Java) class the instance of the layer belongs to
                            // The base url
                            + "burl TEXT,"

                            // Image file extension
                            + "img_ext TEXT,"

                            + "fileSuffix TEXT,"
                            // A local cache name
                            + "lc_name TEXT,"
                            + "lc_path TEXT,"

                            // Tile height and width in pixels
                            + "tilesize INTEGER DEFAULT 256,"
                            // The minimum zoom level
                            + "min_zoom INTEGER DEFAULT 0,"
                            // The maximum zoom level
                            + "max_zoom INTEGER,"

                            + "bbox TEXT,"

                            // The layer type (base layer, overlay, ...)
                            + "overlay INTEGER DEFAULT 0,"

                            // the opacity in percent (100 = no transparency)
                            + "opacity INTEGER DEFAULT 100,"

                            + "req_scheme TEXT,"

                            + "tiling_scheme TEXT,"

                            + "cache_intern INTEGER DEFAULT 0,"

                            // Enable bulk download for this layer
                            + "bulkdownload INTEGER DEFAULT 0,"
                            + "offline INTEGER DEFAULT 0,"

                            + "wms INTEGER DEFAULT 0,"

                            + "crs TEXT,"

                            + "wms_getcaps_url TEXT,"

                            // the path to the source file
                            + "vctrmap_src_fpath TEXT,"

                            // user-defined sources
                            + "user_defined INTEGER,"

                            // do not show the layer in visible layers lists
                            + "hidden INTEGER DEFAULT 0,"

                            + "order_key INTEGER DEFAULT 0,"

                            + "favorite INTEGER DEFAULT 0,"

                            + "tcValidTS INTEGER DEFAULT 0,"

                            + "renderConfigJSON TEXT,"

                            + "extra TEXT"

                            + ");")

                // One row per version number. getLatestMeta reads the row with the highest
                // version, and the constructor compares it with the app-specific layer version.
                val sql2 =
                    ("CREATE TABLE IF NOT EXISTS layers_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                            + " version INTEGER NOT NULL, time INTEGER, sdi TEXT);")

                // Both tables must exist before createLayers receives the database, since the
                // seeding runs against this same handle.
                db.execSQL(sql1)
                db.execSQL(sql2)

                mapAppSpecifics.createLayers(context, db)
            } catch (e: SQLException) {
                AppLog.logErrorTagged(e)
            }
        }

        /**
         * Each step is guarded by "from < N && to >= N", so steps run in ascending order and only
         * the missing ones run. For example, 2 to 8 applies all six steps, while 6 to 8 applies
         * only the uuid and favorite columns.
         */
        override fun onUpgrade(db: SQLiteDatabase, from: Int, to: Int) {
            if (from < 3 && to >= 3) {
                AppLog.log("Upgrading database from version $from to $to")
                // Version 3 adds the source file path used by vector, rendered and MBTiles rows.
                val sql = "ALTER TABLE layers ADD COLUMN vctrmap_src_fpath TEXT;"
                db.execSQL(sql)
            }
            if (from < 4 && to >= 4) {
                // The two version-4 columns are committed together. If the second ALTER throws,
                // endTransaction runs without setTransactionSuccessful and this step is rolled
                // back.
                db.beginTransaction()
                try {
                    AppLog.log("Upgrading database from version $from to $to")
                    var sql = "ALTER TABLE layers ADD COLUMN tcValidTS INTEGER DEFAULT 0;"
                    db.execSQL(sql)

                    sql = "ALTER TABLE layers ADD COLUMN renderConfigJSON TEXT;"
                    db.execSQL(sql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (from < 5 && to >= 5) {
                AppLog.log("Upgrading database from version $from to $to")
                db.execSQL("ALTER TABLE layers ADD COLUMN desc TEXT;")
            }
            if (from < 6 && to >= 6) {
                AppLog.log("Upgrading database from version $from to $to")
                // SQLite treats the COLUMN keyword as optional, so this adds the opacity column
                // like the other steps.
                db.execSQL("ALTER TABLE layers ADD opacity INTEGER DEFAULT 100;")
            }
            if (from < 7 && to >= 7) {
                AppLog.log("Upgrading database from version $from to $to")
                db.execSQL("ALTER TABLE layers ADD COLUMN uuid TEXT;")
            }
            if (from < 8 && to >= 8) {
                AppLog.log("Upgrading database from version $from to $to")
                db.execSQL("ALTER TABLE layers ADD COLUMN favorite INTEGER DEFAULT 0;")
            }
        }

        companion object {
            /**
             * Must equal the highest version handled in onUpgrade. Raising it needs a new guarded
             * step plus the same column in onCreate.
             */
            const val DB_VERSION = 8
        }
    }

    /**
     * A row of the layers table.
     *
     */
    class LayerInfo(
        val layerId: Long,
        val label: String,
        val className: String?
    ) {
        /**
         * Null for rows written before the version-7 uuid column existed, unless seeding or a data
         * upgrade filled it. getLayerByUuid cannot find such rows.
         */
        var uuid: String? = null
        var desc: String? = null
        var userDefined = false
        var overlay = false
        /**
         * Set by getLayerInfos as LayerType.entries[overlay], so it mirrors the raw overlay column
         * value.
         */
        var overlayType = TiledMapLayer.LayerType.BaseLayer
        /**
         * Stays 100 unless the row is an overlay or BaseLayerAndOverlay. Only then does
         * getLayerInfos copy the stored opacity.
         */
        var opacity = 100f
        var favorite = false
        var hidden = false
        var cacheIntern = false
        var bulkDownload = false
        var lcName: String? = null
        var burl: String? = null
        var minZoom: Int = 0
        var maxZoom: Int = 0
        /**
         * 3857 is kept when the crs column is NULL or not an integer string.
         */
        var crs: Int = 3857
        var imgExt: String? = null
        var vctrmapSrcPath: String? = null
        /**
         * Null when the column is empty or BBox84.fromSerializedString threw. The TileLayerSpec
         * branch of createLayerInstance then substitutes BBox84.world().
         */
        var bbox: BBox84? = null
        var renderConfigJson: String? = null
        var extra: String? = null

        override fun toString(): String {
            return label
        }

        /**
         * Equality uses only id, label and class name. Two LayerInfo objects read at different
         * times are equal even if opacity, hidden or other mutable fields differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LayerInfo) return false

            if (layerId != other.layerId) return false
            if (label != other.label) return false
            if (className != other.className) return false

            return true
        }

        /**
         * Built from the same three fields as equals, so equal instances hash alike in sets and
         * maps.
         */
        override fun hashCode(): Int {
            var result = layerId.hashCode()
            result = 31 * result + label.hashCode()
            result = 31 * result + (className?.hashCode() ?: 0)
            return result
        }

        /**
         * Overwritten by getLayerInfos from the tilesize column. Only the WMS, LocalRendered and
         * TileLayerSpec branches of createLayerInstance pass it on; the other branches use a
         * literal 256.
         */
        var tileSize = 256
    }

    /**
     * Writable handle opened once in init, which is where onCreate or onUpgrade runs. Every query
     * and update in the manager goes through it.
     */
    private val database: SQLiteDatabase

    /**
     * A single slot: addListener replaces any earlier listener, and the callbacks below forward
     * only to this one.
     */
    private var listener: TiledMapLayer.TileLayerListener? = null

    /**
     * Hold any recently used layers.
     */
    private val layerCache = HashMap<Long, TiledMapLayer>()

    /**
     * For connectivity change we need to see if error'ed layers exists. So we keep track of
     * this instances of layers.
     */
    private val pendingRetryLayers = HashSet<TiledMapLayer>()

    /**
     * The [BroadcastReceiver] which triggers the retry to load a [TiledMapLayer] after
     * connectivity changes.
     */
    private var bcastReceiver: BroadcastReceiver? = null

    /**
     * Opening the database first guarantees the schema is current. After that, row data is
     * migrated by upgradeLayers when the app-specific version is newer than the newest layers_meta
     * version. For example, meta version 3 and current version 5 calls upgradeLayers(…, 3, 5). An
     * empty layers_meta table skips this.
     */
    init {
        database = LayersDbHelper(appCtx).writableDatabase

        try {
            getLatestMeta()?.also {
                val ms = MapAppSpecificsProvider.get(ctx)
                val currentVersion = ms.getVersion()
                if (currentVersion > it.getVersion()) {
                    // let the db upgrade the data
                    ms.upgradeLayers(appCtx, database, it.getVersion(), currentVersion)
                }
            }
        } catch (e: SQLException) {
            AppLog.logErrorTagged(e)
        }

        // do make sure we get notified to retry ...
        bcastReceiver = ConnectivityReceiver()
        // Stays registered until the companion's reset calls unregisterConnectivityReceiver.
        appCtx.registerReceiver(bcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * @param showOnlineLayers if `false` internally cached layers are left out.
     * @param userDefined Get user defined layers if `true`, else the predefined ones. Default is 'false'.
     */
    fun queryBaseAndOverlayLayers(showOnlineLayers: Boolean, userDefined: Boolean = false): ArrayList<LayerInfo> {
        // Selection arguments are bound as text; the INTEGER affinity of user_defined makes "1"
        // compare equal to 1. Rows whose user_defined is NULL match neither value.
        val ud = if (userDefined) "1" else "0"
        // For example, showOnlineLayers=false with userDefined=true selects overlay 0 or 2, hidden
        // not 1, cache_intern not 1 and user_defined 1. The online variant simply drops the
        // cache_intern test.
        return if (showOnlineLayers) {
            getLayerInfos(
                "(overlay=? OR overlay=?) AND hidden!=? AND user_defined=?", arrayOf(
                    "0",
                    "2",
                    "1",
                    ud
                ), null
            )
        } else {
            getLayerInfos(
                "(overlay=? OR overlay=?) AND hidden!=? AND cache_intern!=? AND user_defined=?", arrayOf(
                    "0",
                    "2",
                    "1",
                    "1",
                    ud
                ), null
            )
        }
    }

    /**
     * Selects non-hidden rows with overlay 0. createTiledMapLayer walks this list as fallback
     * candidates.
     */
    private fun queryOverlayLayers(): ArrayList<LayerInfo> {
        return getLayerInfos(
            "overlay=? AND hidden!=?", arrayOf(
                "0",
                "1"
            ), null
        )
    }

    /**
     * Any overlay value of 1 or more counts, and user_defined is not filtered, so predefined rows
     * appear too.
     */
    fun queryUserOverlays(): ArrayList<LayerInfo> {
        return getLayerInfos(
            "overlay>=? AND hidden!=?", arrayOf(
                "1",
                "1"
            ), null
        )
    }

    /**
     * Several rows may share a UUID; only the first row returned by the query is used, and no
     * match gives null.
     */
    fun getLayerByUuid(layerUIId: String): LayerInfo? {
        val list = getLayerInfos("uuid=?", arrayOf(layerUIId), null)
        return if (list.size >= 1) list.first() else null
    }

    /**
     * Requires exactly one row with that class name. Zero or several matches give null, which
     * makes the callers skip attaching a parent layer.
     */
    fun getLayerByClassname(layerClassname: String): LayerInfo? {
        val list = getLayerInfos("class=?", arrayOf(layerClassname), null)
        return if (list.size == 1) list.first() else null
    }

    /**
     * Get the visible layers
     *
     * @param excludeLayerId A layer to exclude from the returned layers.
     */
    fun queryVisibleLayers(
        showOnlineLayers: Boolean,
        includeOverlays: Boolean = false,
        excludeLayerId: Long? = null
    ): ArrayList<LayerInfo> {
        // excludeLayerId is only applied when overlays are included; the base-layer-only queries
        // ignore it.
        val list: ArrayList<LayerInfo>
        if (!includeOverlays) {
            if (showOnlineLayers) {
                list = getLayerInfos(
                    "overlay=? AND hidden!=? AND user_defined=?", arrayOf(
                        "0",
                        "1",
                        "0"
                    ), null
                )
            } else {
                list = getLayerInfos(
                    "overlay=? AND hidden!=? AND cache_intern!=? AND user_defined=?", arrayOf(
                        "0",
                        "1",
                        "1",
                        "0"
                    ), null
                )
            }
        } else {
            // Overlay rows with value 1 come first, then rows with value 2. Here hidden must equal
            // 0 exactly, while the base-layer branch accepts anything not equal to 1.
            list = ArrayList()
            if (showOnlineLayers) {
                val l = getLayerInfos(
                    "overlay=? AND hidden=?", arrayOf(
                        "1",
                        "0"
                    ), null
                )
                // Each partial list is filtered separately before concatenation, so the excluded
                // id is dropped from either group.
                removeLayerById(l, excludeLayerId)
                list.addAll(l)

                val l1 = getLayerInfos(
                    "overlay=? AND hidden=?", arrayOf(
                        "2",
                        "0"
                    ), null
                )
                removeLayerById(l1, excludeLayerId)
                list.addAll(l1)
            } else {
                val l = getLayerInfos(
                    "overlay=? AND hidden=? AND cache_intern=?", arrayOf(
                        "1", "0", "0"
                    ), null
                )
                removeLayerById(l, excludeLayerId)
                list.addAll(l)

                val l1 = getLayerInfos(
                    "overlay=? AND hidden=? AND cache_intern=?", arrayOf(
                        "2", "0", "0"
                    ), null
                )
                removeLayerById(l1, excludeLayerId)
                list.addAll(l1)
            }
        }
        return list
    }

    /**
     * Get the latest meta information set.
     */
    fun getLatestMeta(): LayersMetaRecord? {
        // The subquery picks the rows at the maximum version. If several share it, the cursor's
        // first row wins. An empty table returns null.
        val columns = arrayOf("_id", "version", "time")
        database.query(
            "layers_meta", columns,
            "version=(select max(version) from layers_meta)", null, null, null, null
        ).use { c ->
            if (c.moveToFirst()) {
                val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                val version = c.getInt(c.getColumnIndexOrThrow("version"))
                val time = c.getLong(c.getColumnIndexOrThrow("time"))
                return LayersMetaRecord(id, version, time)
            }
        }
        return null
    }

    /**
     * If available or exists remove a layer by its id.
     */
    private fun removeLayerById(layers: ArrayList<LayerInfo>, excludeLayerId: Long?): ArrayList<LayerInfo> {
        // Removes only the first entry with that id, mutating and returning the same list. A null
        // id leaves it unchanged.
        if (excludeLayerId != null) {
            layers.firstOrNull { it.layerId == excludeLayerId }?.let { layer ->
                layers.remove(layer)
            }
        }
        return layers
    }

    /**
     * Goes through updateLayerValues, so only the row changes; an instance already in layerCache
     * keeps its old value.
     */
    private fun updateIntColumn(layerId: ILayerManager.LayerId, column: String, value: Int) {
        val ins = ContentValues()
        ins.put(column, value)
        updateLayerValues(layerId, ins)
    }

    /**
     * @param layerUUID the UUID of the layer to identify layer by.
     */
    override fun getTiledMapLayerByName(ctx: Context, layerUUID: String, errors: MessageLog?): TiledMapLayer? {
        // Without a caller log the errors land in a private MessageLog and are not visible to the
        // caller. This path never reads or fills layerCache, so every call builds new instances.
        val errorLog = errors ?: MessageLog()
        return getLayerByUuid(layerUUID)?.let { configuredLayer ->
            return createLayerInstance(ctx, configuredLayer, errorLog)?.also { newLayer ->
                // attach the parent layer
                if (!newLayer.isTiledOverlay) {
                    // The value of getTileLayerPath is used as a class name to find the parent
                    // row. A missing or ambiguous match leaves parentLayer unset.
                    val parentClassName = newLayer.getTileLayerPath()
                    parentClassName?.let { cn ->
                        getLayerByClassname(cn)
                    }?.let { parentLayerInfo ->
                        newLayer.parentLayer = createLayerInstance(ctx, parentLayerInfo, errorLog)
                    }
                }
            }
        }
    }

    /**
     * Inactive means hidden=1, which removes the row from all list queries and makes hasLayer
     * return false.
     */
    override fun setLayerActive(layerId: ILayerManager.LayerId, activate: Boolean) {
        updateIntColumn(layerId, "hidden", if (!activate) 1 else 0)
    }

    override fun removeLayer(layerId: ILayerManager.LayerId) {
        database.delete("layers", "_id=?", arrayOf(layerId.longId.toString()))
    }

    /**
     * Copies the whole database file into outDir under the same name and returns the copy.
     */
    override fun getLayerDir(outDir: File): File {
        val srcFile = appCtx.getDatabasePath("layers.db")
        val dstFile = File(outDir, "layers.db")
        FileUtils2.copyFile(srcFile, dstFile)
        return dstFile
    }

    /**
     * Add a Vector Layer
     */
    fun insertVectorLayer(
        tcInfo: TileLayerSpec,
        mapFile: File?,
        label: String,
        srcImgExt: String?,
        bbox: BBox84?,
        minZoom: Int,
        maxZoom: Int,
        extra: String?,
        isUserDefined: Boolean
    ): LayerInfo? {
        // The class name is stored so that createLayerInstance can rebuild the object by
        // reflection. Columns that are only put when non-null stay NULL otherwise, and overlay and
        // hidden take their defaults of 0.
        val ins = ContentValues()
        ins.put("class", tcInfo.javaClass.name)
        mapFile?.also {
            ins.put("vctrmap_src_fpath", it.absolutePath)
        }
        ins.put("user_defined", if (isUserDefined) 1 else 0)
        ins.put("label", label)
        srcImgExt?.also {
            ins.put("img_ext", it)
        }
        ins.put("min_zoom", minZoom)
        ins.put("max_zoom", maxZoom)
        ins.put("tilesize", tcInfo.tileSizeOverride)
        ins.put("cache_intern", 0)
        ins.put("bulkdownload", 1)
        ins.put("offline", 1)
        ins.put("category", "Local")
        ins.put("uuid", UUID.randomUUID().toString())
        bbox?.also { box ->
            ins.put("bbox", box.toSerializedString())
        }
        extra?.also { ins.put("extra", it) }

        // SQLiteDatabase.insert returns -1 on failure. getLayerInfo then finds no row with that id
        // and the method returns null.
        val newId = database.insert("layers", "_id", ins)
        return getLayerInfo(ILayerManager.LayerId(newId))
    }

    /**
     * Add a WMS based layer
     *
     * @param ctx an application context.
     * @param wmsLayer The layer to add.
     * @param addWMSExtra The extra WMS parameters.
     * @return The new LayerInfo
     */
    fun insertWmsLayer(
        ctx: Context,
        wmsLayer: CustomWMSTiledMapLayer,
        addWMSExtra: CustomWMSTiledMapLayer.WmsLayerParams
    ): LayerInfo? {
        val ins = ContentValues()
        ins.put("class", wmsLayer.javaClass.name)
        ins.put("user_defined", 1)
        ins.put("burl", wmsLayer.baseUrl)
        ins.put("bbox", wmsLayer.getBoundingBox().toSerializedString())
        // The title from the WMS parameters wins; the layer's own label is used only when the
        // title is null.
        ins.put("label", addWMSExtra.title ?: wmsLayer.getLabel(ctx))
        ins.put("lc_name", addWMSExtra.getLocalCacheName() ?: wmsLayer.localCacheName)
        ins.put("img_ext", wmsLayer.attribution)
        ins.put("min_zoom", wmsLayer.minZoomLevel)
        ins.put("max_zoom", wmsLayer.maxZoomLevel)
        ins.put("tilesize", wmsLayer.tileSizeOverride)
        // A Boolean is bound as 1 or 0, so the row is stored with overlay ordinal 1 or 0.
        ins.put("overlay", wmsLayer.isTiledOverlay)
        ins.put("bulkdownload", 1)
        ins.put("category", "WMS")
        ins.put("uuid", UUID.randomUUID().toString())
        // On a JSONException the extra column stays NULL. createLayerInstance then throws for this
        // row while building the WMS config and returns null.
        try {
            ins.put("extra", addWMSExtra.toJsonString())
        } catch (je: JSONException) {
            AppLog.logErrorTagged(je)
        }

        val newId = database.insert("layers", "_id", ins)

        return getLayerInfo(ILayerManager.LayerId(newId))
    }

    /**
     * Add a local cache based layer
     *
     * @param ctx an application context.
     */
    fun insertLocalLayer(ctx: Context, localLayer: LocalTiledMapLayer, localCacheDir: File): LayerInfo? {
        // lc_name receives the absolute path of the cache directory rather than a short name. It
        // reaches the layer through LayerConfig in createLayerInstance.
        val ins = ContentValues()
        ins.put("class", localLayer.javaClass.name)
        ins.put("user_defined", 1)
        ins.put("label", localLayer.getLabel(ctx))
        ins.put("lc_name", localCacheDir.absolutePath)
        ins.put("img_ext", localLayer.attribution)
        ins.put("min_zoom", localLayer.minZoomLevel)
        ins.put("max_zoom", localLayer.maxZoomLevel)
        ins.put("tilesize", 256)
        ins.put("bulkdownload", 0)
        ins.put("category", "Cache")
        ins.put("uuid", UUID.randomUUID().toString())

        val newId = database.insert("layers", "_id", ins)

        return getLayerInfo(ILayerManager.LayerId(newId))
    }

    /**
     * Add a layer whose tiles are rendered locally from a vector map file
     */
    fun insertLocalRenderedLayer(
        localRenderedTileCache: LocalRenderedTileLayer,
        vectorMapFile: File,
        label: String,
        includeInBulkDl: Boolean,
        lcName: String,
        imgTileFExt: String,
        bbox: BBox84?,
        minZoom: Int,
        maxZoom: Int,
        renderConfigJson: String?,
        extra: String?
    ): LayerInfo? {
        // Used for tiles rendered from a vector map file. The renderer config and extra are stored
        // as given and passed back unchanged in LocalRenderedTCInitConfig.
        val ins = ContentValues()
        ins.put("class", localRenderedTileCache.javaClass.name)
        ins.put("vctrmap_src_fpath", vectorMapFile.absolutePath)
        ins.put("user_defined", 1)
        ins.put("label", label)
        ins.put("lc_name", lcName)
        ins.put("img_ext", imgTileFExt)
        ins.put("min_zoom", minZoom)
        ins.put("max_zoom", maxZoom)
        ins.put("tilesize", 256)
        // The two flags are inverses. includeInBulkDl=false stores cache_intern=1 and
        // bulkdownload=0, which hides the layer from queries made with showOnlineLayers=false.
        ins.put("cache_intern", if (includeInBulkDl) 0 else 1)
        ins.put("bulkdownload", if (includeInBulkDl) 1 else 0)
        ins.put("offline", 1)
        ins.put("category", "Local")
        ins.put("uuid", UUID.randomUUID().toString())
        bbox?.also { box ->
            ins.put("bbox", box.toSerializedString())
        }
        renderConfigJson?.also { ins.put("renderConfigJSON", it) }
        extra?.also { ins.put("extra", it) }

        val newId = database.insert("layers", "_id", ins)
        return getLayerInfo(ILayerManager.LayerId(newId))
    }

    override fun createTiledMapLayer(
        ctx: Context,
        layerId: ILayerManager.LayerId,
        baseLayerBackup: Boolean,
        errors: MessageLog?
    ): TiledMapLayer? {
        // Id -1 skips the lookup. A layer is returned straight away when it exists and either no
        // log was passed or the log has no errors; exceptions are logged and fall through to the
        // backup.
        var newLayer: TiledMapLayer? = null

        try {
            if (layerId.longId != -1L) newLayer = getTiledMapLayer(ctx, layerId, errors)
            if (newLayer != null && (errors == null || !errors.hasErrors())) return newLayer
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
        // or else take any available base layer
        if (baseLayerBackup) {
            val selectLayers = queryOverlayLayers()
            val limit = selectLayers.size

            // Returns on the first candidate whose id differs from the failed layer, even if
            // building that candidate yields null. For example, failed id 5 with candidates [5, 7]
            // skips 5 and returns the layer for 7. With no layer built at all, the first candidate
            // is used.
            for (i in 0..<limit) {
                val backupLayer = selectLayers[i]
                return if (newLayer == null || newLayer.layerId != backupLayer.layerId) {
                    getTiledMapLayer(
                        ctx,
                        ILayerManager.LayerId(backupLayer.layerId),
                        errors
                    )
                } else {
                    continue
                }
            }
        }
        return null
    }

    /**
     * _id is the primary key, so the query yields at most one row; anything else gives null.
     */
    override fun getLayerInfo(layerId: ILayerManager.LayerId): LayerInfo? {
        val infos = getLayerInfos("_id=?", arrayOf(layerId.longId.toString()), null)
        return if (infos.size == 1) return infos[0] else null
    }

    override fun setLayerVisible(layerId: ILayerManager.LayerId, visible: Boolean) {
        // Toggles between the BaseLayerAndOverlay and BaseLayer ordinals and resets opacity to 50
        // in both cases. With BaseLayerAndOverlay, getLayerInfos reads that 50 back; with
        // BaseLayer it reports 100.
        val overlayTypeOrdinal: Int = if (visible)
            TiledMapLayer.LayerType.BaseLayerAndOverlay.ordinal
        else
            TiledMapLayer.LayerType.BaseLayer.ordinal

        val ins = ContentValues()
        ins.put("overlay", overlayTypeOrdinal)
        ins.put("opacity", 50)
        updateLayerValues(layerId, ins)
        // Keeps a cached instance in step with the new row values, since getTiledMapLayer would
        // otherwise keep handing out the stale object.
        if (layerCache.containsKey(layerId.longId)) {
            layerCache[layerId.longId]?.also {
                it.layerType = TiledMapLayer.LayerType.entries[overlayTypeOrdinal]
                it.opacity = 50f
            }
        }
    }

    /**
     * Writes isFav into the favorite column; the Boolean is bound as 1 or 0.
     */
    override fun setLayerEnabled(layerId: ILayerManager.LayerId, isFav: Boolean) {
        val ins = ContentValues()
        ins.put("favorite", isFav)
        updateLayerValues(layerId, ins)
    }

    override fun setLayerOpacity(layerId: ILayerManager.LayerId, percent: Float) {
        // toInt truncates, so 49.9 percent is stored as 49.
        updateIntColumn(layerId, "opacity", percent.toInt())
    }

    override fun updateLayerValues(layerId: ILayerManager.LayerId, values: ContentValues) {
        // Updates only the row with that _id. Cached instances are not refreshed here.
        database.update("layers", values, "_id=?", arrayOf(layerId.longId.toString()))
    }

    override fun getTiledMapLayer(
        ctx: Context,
        layerId: ILayerManager.LayerId,
        errors: MessageLog?
    ): TiledMapLayer? {
        // The whole lookup-or-create runs under the layerCache lock, so concurrent calls for the
        // same id cannot build two cached instances.
        val errorLog = errors ?: MessageLog()
        val longId = layerId.longId
        synchronized(layerCache) {
            if (!layerCache.containsKey(longId)) {
                // An unknown id returns null and caches nothing.
                val info: LayerInfo = getLayerInfo(layerId) ?: return null

                val newLayer = createLayerInstance(ctx, info, errorLog)

                if (newLayer != null) {
                    // attach the parent layer
                    if (!newLayer.isTiledOverlay) {
                        // Same parent lookup as getTiledMapLayerByName: the parent is built fresh
                        // and is not cached on its own.
                        val parentClassName = newLayer.getTileLayerPath()
                        parentClassName?.let {
                            getLayerByClassname(it)
                        }?.let { parentLayerInfo ->
                            newLayer.parentLayer =
                                createLayerInstance(ctx, parentLayerInfo, errorLog)
                            
                        }
                    }

                    //if there are no errors add it to the cache
                    if (!newLayer.isTemporary() && newLayer !is TileLayerSpec && !errorLog.hasErrors()) layerCache[longId] = newLayer
                }
                return newLayer
            } else {
                return layerCache[longId]
            }
        }
    }

    /**
     * Returns null for a blank class name. Any exception from reflection, initialisation or
     * prepare is logged and also turns into null.
     */
    private fun createLayerInstance(ctx: Context, info: LayerInfo, errors: MessageLog): TiledMapLayer? {
        val actx = ctx.applicationContext
        val className = info.className
        if (className.isNullOrBlank()) {
            return null
        }

        var newLayer: TiledMapLayer?

        try {
            val mapAppSpecificLayers = MapAppSpecificsProvider.get(actx)
            @Suppress("UNCHECKED_CAST")
            val clz = Class.forName(className) as Class<TiledMapLayer>
            // The app-specific provider does the instantiation from the class object. Id and UUID
            // are assigned before the type-specific initialize.
            newLayer = mapAppSpecificLayers.createLayer(clz)
            newLayer.layerId = info.layerId
            newLayer.layerName = info.uuid

            // When isNotRetried is true, no initialize runs. Only the layer type, opacity and
            // prepare below are applied.
            if (!newLayer.isNotRetried) {
                // The branches are tested in order, so a class matching more than one type gets
                // the first matching configuration.
                if (newLayer is CustomWMSTiledMapLayer) {

                    // A WMS row needs parseable extra JSON and a non-null lc_name. Otherwise the
                    // exception is caught below and the layer becomes null.
                    val extra = info.extra ?: throw IllegalStateException("No extra defined !")
                    val asJSONParams = CustomWMSTiledMapLayer.WmsLayerParams.parse(extra) ?: throw IllegalStateException("No extra defined !")

                    val initCfg = CustomWMSTiledMapLayer.WmsInitConfig(
                        asJSONParams,
                        info.label,
                        info.lcName!!,
                        info.imgExt,
                        info.minZoom,
                        info.maxZoom,
                        info.tileSize,
                        info.overlay
                    )

                    newLayer.initialize(actx, initCfg, errors)

                } else if (newLayer is CustomTileCacheInfo) {

                    // Reads back the JSON that addCustomTileLayer writes. urlScheme is required
                    // and urlSuffix optional, and the tile size is fixed at 256 whatever the
                    // tilesize column holds.
                    val jsonExtra = JSONObject(info.extra)
                    val urlScheme = jsonExtra.getString("urlScheme")
                    val urlSuffix = if (jsonExtra.has("urlSuffix")) jsonExtra.getString("urlSuffix") else null
                    val initCfg = CustomTileCacheInfo.InitConfig(
                        urlScheme,
                        info.burl!!,
                        urlSuffix,
                        info.label,
                        info.lcName!!,
                        info.imgExt,
                        info.bbox,
                        info.minZoom,
                        info.maxZoom,
                        256,
                        info.bulkDownload,
                        info.overlay
                    )

                    newLayer.initialize(actx, initCfg, errors)

                } else if (newLayer is LocalTiledMapLayer) {

                    // Tiles come from the lc_name directory, so the base URL is empty.
                    val initCfg = TiledMapLayer.LayerConfig(
                        "",
                        info.label,
                        info.lcName,
                        info.imgExt,
                        info.minZoom,
                        info.maxZoom,
                        256,
                        info.bulkDownload,
                        info.overlay
                    )

                    newLayer.initialize(actx, initCfg, errors)

                } else if (newLayer is LocalRenderedTileLayer) {

                    // The renderer from the provider must be set on the config before initialize
                    // receives it.
                    val initCfg = LocalRenderedTileLayer.LocalRenderedTCInitConfig(
                        actx.applicationContext as Application,
                        info.vctrmapSrcPath,
                        info.label,
                        AppHelper.getBaseCacheDir(actx),
                        info.lcName,
                        info.imgExt,
                        info.bbox,
                        info.minZoom,
                        info.maxZoom,
                        info.tileSize,
                        info.renderConfigJson,
                        info.extra
                    )

                    initCfg.setRenderer(mapAppSpecificLayers.getProvider(actx))

                    newLayer.initialize(actx, initCfg, errors)

                } else if (newLayer is TileLayerSpec) {

                    val initCfg = TileLayerSpec.TileLayerSpecBuilder(
                        info.vctrmapSrcPath,
                        info.bbox ?: BBox84.world(),
                        info.label,
                        info.imgExt,
                        info.minZoom,
                        info.maxZoom,
                        info.tileSize,
                        info.extra
                    )

                    newLayer.initialize(actx, initCfg, errors)

                } else {

                    // The remaining classes take the bulk flag from !cacheIntern, while the custom
                    // tile and local branches use the bulkdownload column.
                    val initCfg = TiledMapLayer.LayerConfig(
                        info.burl ?: "",
                        info.label,
                        info.lcName,
                        info.imgExt,
                        info.minZoom,
                        info.maxZoom,
                        256,
                        !info.cacheIntern,
                        info.overlay
                    )
                    newLayer.initialize(actx, initCfg, errors)
                }
            }

            newLayer.layerType = info.overlayType
            // Opacity is applied only to non-base layers. A BaseLayer keeps the instance's own
            // default.
            if (info.overlayType != TiledMapLayer.LayerType.BaseLayer) {
                newLayer.opacity = info.opacity
            }
            // Layers of this type need the application context before prepare runs.
            if (newLayer is OutOfBoundsTileLayer) {
                newLayer.setAppContext(appCtx)
            }
            // This manager is passed as the listener, so load results arrive in onLayerLoadedOk
            // and onLayerError below.
            newLayer.prepare(appCtx, this)

        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            newLayer = null
        }

        return newLayer
    }

    /**
     * Shared row writer for MBTiles layers. Unlike the other inserts, the bounding box is required
     * here.
     */
    private fun insertLayerRow(
        tcInfo: MBTilesTCInfo,
        srcFile: File,
        label: String,
        bbox: BBox84,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int
    ): LayerInfo? {
        val ins = ContentValues()
        ins.put("class", tcInfo.javaClass.name)
        ins.put("vctrmap_src_fpath", srcFile.absolutePath)
        ins.put("user_defined", 1)
        ins.put("label", label)
        ins.put("min_zoom", minZoom)
        ins.put("max_zoom", maxZoom)
        ins.put("tilesize", tileSize)
        ins.put("cache_intern", 0)
        ins.put("bulkdownload", 1)
        ins.put("offline", 1)
        ins.put("category", "Local")
        ins.put("uuid", UUID.randomUUID().toString())
        ins.put("bbox", bbox.toSerializedString())

        val newId = database.insert("layers", "_id", ins)
        return getLayerInfo(ILayerManager.LayerId(newId))
    }

    /**
     * Add a MBTiles layer
     *
     * @param mbTilesFile
     * @param mbInfo
     * @return the new LayerInfo or `null`
     */
    fun addMbTilesLayer(mbTilesFile: File, label: String, mbInfo: MBTilesMetadata): LayerInfo? {
        return insertLayerRow(
            MBTilesTCInfo(),
            mbTilesFile,
            label,
            mbInfo.boundingBox ?: mbInfo.fallbackBox(),
            mbInfo.minZoom,
            mbInfo.maxZoom,
            mbInfo.tileSize
        )
    }

    /**
     * Adds a user provided tile layer descriptor based on URL parameters
     *
     * @param ctx an application context.
     */
    override fun addCustomTileLayer(
        ctx: Context,
        tileCache: CustomTileCacheInfo,
        includeInBulkDl: Boolean,
        isOverlay: Boolean,
        bbox84: BBox84?
    ): LayerInfo? {

        // The overlay value is 1 or 0, and the cache_intern and bulkdownload flags follow the same
        // inverse rule as insertLocalRenderedLayer.
        val ins = ContentValues().apply {
            put("class", tileCache.javaClass.name)
            put("burl", tileCache.baseUrl)
            put("user_defined", 1)
            put("label", tileCache.getLabel(ctx))
            put("lc_name", tileCache.localCacheName)
            put("img_ext", tileCache.attribution)
            put("min_zoom", tileCache.minZoomLevel)
            put("max_zoom", tileCache.maxZoomLevel)
            put("tilesize", 256)
            put("cache_intern", if (includeInBulkDl) 0 else 1)
            put("bulkdownload", if (includeInBulkDl) 1 else 0)
            put("overlay", if (isOverlay) 1 else 0)
            put("offline", 1)
            put("category", "Tileserver")
            put("uuid", UUID.randomUUID().toString())
            bbox84?.also { box ->
                put("bbox", box.toSerializedString())
            }

            // urlScheme comes from getSummary and urlSuffix from getDescription, which is only
            // written when non-null. These two keys are exactly what the CustomTileCacheInfo
            // branch of createLayerInstance reads.
            val extraJSON = JSONObject().apply {
                tileCache.urlFormatter.also { urlRequestConfig ->
                    urlRequestConfig.getDescription()?.also {
                        put("urlSuffix", it)
                    }
                    put("urlScheme", urlRequestConfig.getSummary())
                }
            }

            val extraJSONStr = extraJSON.toString()
            put("extra", extraJSONStr)
        }

        val newId = database.insert("layers", "_id", ins)
        return getLayerInfo(ILayerManager.LayerId(newId))
    }

    /**
     * A null selection returns every row. Rows are mapped in cursor order, and an empty result
     * gives an empty list rather than null.
     */
    override fun getLayerInfos(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): ArrayList<LayerInfo> {

        val list = ArrayList<LayerInfo>()

        database.query("layers", COLUMNS, selection, selectionArgs, null, null, orderBy).use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                    val label = c.getString(c.getColumnIndexOrThrow("label"))
                    val className = c.getString(c.getColumnIndexOrThrow("class"))
                    val info = LayerInfo(id, label, className)
                    info.uuid = c.getString(c.getColumnIndexOrThrow("uuid"))
                    info.desc = c.getString(c.getColumnIndexOrThrow("desc"))
                    val ud = c.getInt(c.getColumnIndexOrThrow("user_defined"))
                    info.userDefined = ud > 0
                    val ov = c.getInt(c.getColumnIndexOrThrow("overlay"))
                    info.overlay = ov > 0
                    val favorite = c.getInt(c.getColumnIndexOrThrow("favorite"))
                    info.favorite = favorite > 0

                    // The overlay value must be a valid LayerType ordinal; a larger value throws
                    // here and is not caught in this method.
                    info.overlayType = TiledMapLayer.LayerType.entries.toTypedArray()[ov]
                    // For a row that is neither an overlay nor BaseLayerAndOverlay, the stored
                    // opacity is ignored and the field keeps 100.
                    if (info.overlay || info.overlayType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
                        info.opacity = c.getInt(c.getColumnIndexOrThrow("opacity")).toFloat()
                    }
                    val hidden = c.getInt(c.getColumnIndexOrThrow("hidden"))
                    info.hidden = hidden > 0
                    val cacheIntern = c.getInt(c.getColumnIndexOrThrow("cache_intern"))
                    info.cacheIntern = cacheIntern > 0
                    val bulkDownload = c.getInt(c.getColumnIndexOrThrow("bulkdownload"))
                    info.bulkDownload = bulkDownload > 0
                    info.lcName = c.getString(c.getColumnIndexOrThrow("lc_name"))
                    info.burl = c.getString(c.getColumnIndexOrThrow("burl"))
                    info.minZoom = c.getInt(c.getColumnIndexOrThrow("min_zoom"))
                    info.maxZoom = c.getInt(c.getColumnIndexOrThrow("max_zoom"))
                    info.tileSize = c.getInt(c.getColumnIndexOrThrow("tilesize"))
                    val crsName = c.getString(c.getColumnIndexOrThrow("crs"))
                    // NULL or non-integer text falls back to 3857.
                    info.crs = crsName?.toIntOrNull() ?: 3857
                    info.imgExt = c.getString(c.getColumnIndexOrThrow("img_ext"))
                    info.vctrmapSrcPath = c.getString(c.getColumnIndexOrThrow("vctrmap_src_fpath"))
                    val bboxStr = c.getString(c.getColumnIndexOrThrow("bbox"))
                    // An unparsable bbox is logged and left null; the row is still returned.
                    if (bboxStr != null) {
                        try {
                            info.bbox = BBox84.fromSerializedString(bboxStr)
                        } catch (e: Exception) {
                            AppLog.logErrorTagged(e)
                        }
                    }

                    info.renderConfigJson = c.getString(c.getColumnIndexOrThrow("renderConfigJSON"))
                    info.extra = c.getString(c.getColumnIndexOrThrow("extra"))

                    list.add(info)
                } while (c.moveToNext())
            }
        }
        return list
    }

    /**
     * Holds one layers_meta row; the shown code only reads the version.
     */
    class LayersMetaRecord {
        private val id: Long
        private val version: Int
        private val time: Long

        constructor(id: Long, version: Int, time: Long) {
            this.id = id
            this.version = version
            this.time = time
        }

        fun getTime(): Long {
            return time
        }

        fun getVersion(): Int {
            return version
        }
    }

    /**
     * Callback...
     *
     * @param tcInfo
     */
    override fun onLayerLoadedOk(tcInfo: TiledMapLayer, outpath: String?) {
        // A layer that loads fine leaves the retry set, so the next connectivity broadcast does
        // not prepare it again.
        if (pendingRetryLayers.contains(tcInfo)) {
            pendingRetryLayers.remove(tcInfo)
        }
        listener?.onLayerLoadedOk(tcInfo, outpath)
    }

    override fun onLayerError(
        tcInfo: TiledMapLayer,
        errCode: TiledMapLayer.TileLayerListener.TileLayerError,
        errMsg: String
    ) {
        // Only the no-network retry error parks the layer. Being a set, repeated errors from the
        // same instance add it once.
        if (errCode == TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_NETWORK_RETRY) {
            pendingRetryLayers.add(tcInfo)
        }
        listener?.onLayerError(tcInfo, errCode, errMsg)
    }

    override fun onLayerMessage(layer: TiledMapLayer, message: String) {
        listener?.onLayerMessage(layer, message)
    }

    override fun addListener(listener: TiledMapLayer.TileLayerListener) {
        this.listener = listener
    }

    /**
     * True only when the row exists and hidden is 0; a hidden layer counts as absent.
     */
    override fun hasLayer(layerId: ILayerManager.LayerId): Boolean {
        val columns = arrayOf("_id", "hidden")
        val selection = "${BaseColumns._ID}=?"
        val selectionArgs = arrayOf(layerId.longId.toString())

        database.query(
            "layers", columns, selection, selectionArgs, null,
            null, "_id ASC"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden"))
                return hidden == 0
            }
        }
        return false
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        /**
         * Every parked layer gets prepare again. Layers leave the set only through
         * onLayerLoadedOk, so a layer that fails again stays parked.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                // A missing extra reads as false, meaning connectivity is assumed.
                val noNetwork = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                if (!noNetwork && pendingRetryLayers.isNotEmpty()) {
                    // retry loading ...
                    val it: MutableIterator<TiledMapLayer?> =
                        pendingRetryLayers.iterator()
                    while (it.hasNext()) {
                        it.next()?.also { layer ->
                            layer.prepare(
                                appCtx,
                                this@DbLayerManager
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing the field makes a second call a no-op.
     */
    private fun unregisterConnectivityReceiver() {
        if (appCtx != null && bcastReceiver != null) {
            appCtx.unregisterReceiver(bcastReceiver)
            bcastReceiver = null
        }
    }

    /**
     * Lazily holds one manager built through ManagerCtorRef. getInstance always passes the
     * application context.
     */
    companion object : LazyHolder<Context, DbLayerManager>(ManagerCtorRef) {

        /**
         * Projection for getLayerInfos. Every column read there must appear here, or
         * getColumnIndexOrThrow throws.
         */
        private val COLUMNS = arrayOf(
            "_id",
            "uuid",
            "label",
            "desc",
            "class",
            "user_defined",
            "overlay",
            "opacity",
            "hidden",
            "favorite",
            "cache_intern",
            "bulkdownload",
            "lc_name",
            "burl",
            "min_zoom",
            "max_zoom",
            "tilesize",
            "crs",
            "img_ext",
            "bbox",
            "vctrmap_src_fpath",
            "renderConfigJSON",
            "extra"
        )

        const val DB_VERSION = LayersDbHelper.DB_VERSION

        fun getInstance(ctx: Context): DbLayerManager = getOrCreate(ctx.applicationContext)

        /**
         * The receiver is unregistered before the instance is dropped, so the old manager stops
         * reacting to connectivity broadcasts.
         */
        override fun reset() {
            value?.also {
                it.unregisterConnectivityReceiver()
            }
            super.reset()
        }
    }
}
