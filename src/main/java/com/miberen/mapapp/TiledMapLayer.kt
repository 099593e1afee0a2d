package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import info.TileInfo
import com.miberen.mapapp.LayerMenuItem.AnnotatedMenuItem
import app.map.tile.Projection
import util.MapInfo
import java.io.File
import java.net.URLConnection

/**
 * Base model for tiled-map sources.
 */
open class TiledMapLayer {

    private var labelResId = -1

    /**
     * Starts as retried, so isNotRetried is false until applyConfig resets it.
     */
    protected constructor() {
        retried = true
    }

    /**
     * Create a new TiledMapLayer instance.
     */
    protected constructor(
        baseUrl: String?,
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        tileSize: Int = 256,
        cacheable: Boolean = true,
        isTiledOverlay: Boolean = false
    ) {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        // The cache folder always ends with '/', so the zoom level can be appended directly; "osm"
        // becomes "osm/".
        this.cacheDir = "$localCacheName/"
        this.maxZoomLevel = maxZoomLevel
        // The file extension is kept in attribution, and getTileFileNameFor appends it to the
        // local tile path.
        this.attribution = imgFileExt
        this.tileSizeOverride = tileSize
        // The cacheable flag is stored as ready, so a layer that is not cacheable reports
        // isNotReady.
        this.ready = cacheable
        this.isTiledOverlay = isTiledOverlay
    }

    open fun createTileSaver(ctx: Context): TileSaver? = null

    open fun getTileSizeForZoom(zoom: Int): Int = 0

    open fun getTileCountForZoom(zoom: Int): Int = 0

    /**
     * 3857 is returned whenever no projection is set.
     */
    fun getSrid(): Int = projection?.srid ?: 3857


    open var maxZoomLevel = 0

    open var minZoomLevel = 0

    open var layerName: String? = null

    /** The id of the layer's row in the layers database, -1 if not stored. */
    var layerId = -1L

    open fun getLabel(ctx: Context): String {
        // name is set only by applyConfig.
        return if (labelResId != -1) ctx.getString(labelResId) else name
    }

    open var baseUrl: String? = null

    open fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String {
        // baseUrl is concatenated as is, so it needs its own trailing separator: "tiles/" with
        // zoom 5 and tile 3/7 gives "tiles/5/3/7".
        return baseUrl + zoomLevel + "/" + tx + "/" + ty
    }

    /**
     * The URL the tile is downloaded from, or null if the layer has none for this tile.
     */
    open fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        // Without a base URL there is no tile URL, so getTileKey is null too.
        return if (baseUrl != null) buildTileUrl(tileX, tileY, zoom) else null
    }

    /**
     * The key of a tile: the URL it is retrieved from.
     */
    open fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? {
        return getTileUrl(tileX, tileY, zoom)
    }

    /**
     * Is the cached tile file still valid? Layers with a [timestamp] treat older files as outdated.
     */
    open fun isUpToDate(ctx: Context, f: File): Boolean {
        // The default timestamp of -1 makes every cached file count as current.
        return timestamp < 0 || f.lastModified() >= timestamp
    }

    /** Should the tiles of this layer be rendered by several threads? */
    open fun useMultipleThreads(): Boolean = false

    open val isSslEnabled: Boolean
        get() = baseUrl?.startsWith("https") == true

    /**
     * Set request properties on the connection that downloads a tile.
     */
    open fun configureConnection(con: URLConnection) {
        con.setRequestProperty("User-Agent", "MapApp")
    }

    /** Name of the folder that holds the layer's cached tiles (with a trailing '/'). */
    open val localCacheName: String?
        get() = cacheDir

    open fun buildTileFilePath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        // Uses the same zoom/x/y layout as buildTileUrl, under cacheDir.
        return cacheDir + zoomLevel + "/" + tileX + "/" + tileY
    }

    open var attribution: String? = null
        protected set

    open fun getCopyright(ctx: Context): String? {
        return null
    }


    /**
     * 256 * 32 = 8192; this does not follow tileSizeOverride, which is what the constructors and
     * applyConfig set.
     */
    open val tileSize = 256 * 32
    var tileSizeOverride = 256

    open var isOverlay = false
    open var isTransparent = true
    var isTiledOverlay = false

    var overlayOnly = false
        protected set

    var opacity = 100f

    private var name = ""
    var hasTileSourceList = false
        protected set

    var isInitialized = false
        protected set

    protected var retried = false
    var ready = false
        protected set
    var layerType = LayerType.BaseLayer
    var retrieveMode = RetrieveMode.None
    /** May the tiles of this layer be retrieved in bulk (bulk download)? */
    val tileRetrievalEnabled: Boolean
        get() = retrieveMode == RetrieveMode.TileRetrieve
    var retryPolicy = RetryPolicy.Endless
    var parentLayer: TiledMapLayer? = null
    var cacheDir: String? = null
        protected set
    open fun getTileFileNameFor(tileX: Long, tileY: Long, zoom: Int): String {
        // With cacheDir "osm/" and extension ".png", tile 3/7 at zoom 5 gives
        // "tilecache/osm/5/3/7.png".
        return buildTileLocalFileRelativePath(tileX, tileY, zoom).append(attribution).toString()
    }

    open fun loadFile(ctx: Context, file: File): Boolean {
        return false
    }


    protected val cachePrefix: String? = null

    open val mapInfo: MapInfo?
        get() = null

    val projection: Projection? = null

    open val database: SQLiteDatabase? = null

    val description: String? = null

    /** A longer description of the layer, if any. */
    open fun getDescription(ctx: Context): String? = description

    /** Class name of the layer drawn below this one (looked up in the layers database), if any. */
    open fun getTileLayerPath(): String? = null

    /** A temporary layer is not kept in the layer cache. */
    open fun isTemporary(): Boolean = false

    var fileVersion = 0
        private set

    var timestamp = -1L

    var providerType = ProviderType.MapTileProviderProbed
        private set

    var storageType = StorageType.FileSystem
        protected set


    open fun createTileLoadTask(tile: TileDescriptor): TileLayer {
        return FileTileLoadTask(tile)
    }

    open fun getTileInfo(): TileInfo? {
        return null
    }

    var tileFileName = "tile_oob_256.png"

    open fun getTileSourceInfo(ctx: Context): TileSourceInfo? {
        return null
    }

    val tileSourceList: List<StorageType>
        get() = listOf(storageType)

    open fun prepare(ctx: Context, callback: TileLayerListener): Boolean {
        return false
    }

    /** Called before a tile of the layer is downloaded (TileDownloadTask2); nothing to do by default. */
    open fun prepare() {}

    val isNotRetried: Boolean
        get() = !retried

    open val isNotReady: Boolean
        get() = !ready


    val isLocked = false

    open fun onRelease() {

    }


    open fun initialize(ctx: Context, initConfig: LayerConfig, msgLog: MessageLog?) {
        applyConfig(ctx, initConfig, msgLog)
    }

    /** The configuration the layer was last set up with (null for a layer that needs none). */
    private var layerConfig: LayerConfig? = null

    fun getConfig(): LayerConfig? = layerConfig

    open fun applyConfig(ctx: Context, initConfig: LayerConfig, errorReport: MessageLog?) {
        layerConfig = initConfig
        baseUrl = initConfig.baseUrl
        name = initConfig.label
        // A null cache folder stays null; otherwise a '/' is appended, as in the constructor.
        cacheDir = if (initConfig.cacheDir != null) "${initConfig.cacheDir}/" else null
        minZoomLevel = initConfig.minZoom
        maxZoomLevel = initConfig.maxZoom
        attribution = initConfig.attribution
        tileSizeOverride = initConfig.tileSize
        ready = initConfig.ready
        isTiledOverlay = initConfig.tiledOverlay
        // Reset so that every newly configured layer reports isNotRetried as true.
        retried = false
    }

    enum class LayerType {
        BaseLayer,
        Overlay,
        BaseLayerAndOverlay
    }

    enum class ProviderType {
        MapTileProviderProbed,
        MapTileProviderExperimental
    }

    enum class RetrieveMode {
        None,
        TileRetrieve
    }

    enum class StorageType {
        FileSystem,
        MBTile
    }

    enum class RetryPolicy {
        Endless,
        NoRetry
    }

    class TileSourceInfo(val index: Int, val enabled: Boolean = false) {
        /** The string resource describing the tile source. */
        fun getLabelRes(): Int = index
    }

    open fun getOverlayTiles(ctx: Context): List<LayerMenuItem>? {
        // Returns null rather than an empty list when there is no tile source info.
        val ti = getTileSourceInfo(ctx)
        return if (ti != null) {
            listOf(AnnotatedMenuItem(ti))
        } else null
    }

    override fun toString(): String {
        return name
    }

    interface TileLayerListener {

        enum class TileLayerError {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }

        fun onLayerError(layer: TiledMapLayer, error: TileLayerError, message: String)
        fun onLayerMessage(layer: TiledMapLayer, message: String)

        fun onError(layer: TiledMapLayer, error: TileLayerError, message: String?) {
            // A null message reaches onLayerError as an empty string.
            onLayerError(layer, error, message ?: "")
        }

        fun onBuilderReady(layer: TiledMapLayer, name: String) {
            onLayerMessage(layer, name)
        }

        /** The layer is loaded and ready; [outpath] names where its data went, if anywhere. */
        fun onLayerLoadedOk(layer: TiledMapLayer, outpath: String?) {
            // Without an outpath, the layer's name from toString is reported.
            onLayerMessage(layer, outpath ?: layer.toString())
        }
    }

    open class LayerConfig(
        val baseUrl: String,
        val label: String,
        val cacheDir: String?,
        val attribution: String?,
        val minZoom: Int,
        val maxZoom: Int,
        val tileSize: Int,
        val ready: Boolean,
        val tiledOverlay: Boolean
    )

    open fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? {
        return null
    }


    private fun buildTileLocalFileRelativePath(tileX: Long, tileY: Long, zoom: Int): StringBuilder {
        // Local tile paths always start with "tilecache/" followed by cacheDir.
        val path = StringBuilder().append("tilecache/")
        path.append(cacheDir)

        path.append(zoom.toString() + "/" + tileX + "/" + tileY)
        return path
    }

    companion object {}


}
