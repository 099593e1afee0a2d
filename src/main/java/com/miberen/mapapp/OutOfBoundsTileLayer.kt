package com.miberen.mapapp

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import app.util.AppLog
import com.miberen.mapapp.model.BBox84
import java.io.IOException

/**
 * A layer that handles the incoming tile requests for locations that are out of the bounds.
 * Tiles outside of the bounds are served from an image in the 'assets' folder.
 */
abstract class OutOfBoundsTileLayer : TiledMapLayer {

    private var appContext: Context? = null

    /**
     * These scratch objects are shared by every bounds check, so checks allocate nothing, but
     * overlapping calls on one layer would overwrite each other's values.
     */
    private val converter = TileCoordinateConverter()
    private val latLonBuffer = DoubleArray(2)
    private val tmpBox = BBox84()
    abstract fun getBoundingBox(): BBox84

    open val bounds: BBox84
        get() {
            return getBoundingBox()
        }

    abstract protected fun applyBounds(bbox: BBox84)

    protected constructor(layerName: String?,minZoom: Int, localCacheName: String, imgFileExt: String, maxZoom: Int) : super(layerName,minZoom, localCacheName, imgFileExt, maxZoom) {}

    /**
     * The default asset name is used when no name is given; setOobTileAsset can replace it later.
     */
    protected constructor(oobTileAssetName: String = "tile_oob_256.png") {
        tileFileName = oobTileAssetName
    }

    /** Has the layer's metadata (URL builder) been loaded? */
    var isLoaded = true
        protected set

    /** Does the layer use its fallback URL builder? */
    var isUsingFallback = false
        protected set

    /** Key of the tile served for every location outside the bounds. */
    protected val oobTileKey: String
        get() = (localCacheName ?: "") + "oob"

    /**
     * Set the asset that is shown for tiles outside the bounds.
     */
    fun setOobTileAsset(assetName: String) {
        tileFileName = assetName
    }

    /**
     * Load the layer's metadata; returns true if loading was started.
     */
    open fun loadMetadata(ctx: Context, callback: TiledMapLayer.TileLayerListener): Boolean {
        return false
    }

    /**
     * Name of the file the layer's metadata is cached in.
     */
    open fun getMetadataFileName(): String? {
        // Every trailing slash is dropped before the extension is added, so a cache name of
        // "cache/" gives "cache.json". A null cache name gives null.
        return localCacheName?.trimEnd('/')?.let { "$it.json" }
    }

    override fun prepare(ctx: Context, callback: TileLayerListener): Boolean {
        // The context is stored before loading starts, so any tile task created afterwards can
        // build an out-of-bounds loader.
        setAppContext(ctx)
        return loadMetadata(ctx, callback)
    }

    /**
     * The stored application context, if any.
     */
    protected fun getAppContext(): Context? = appContext

    /**
     * Store the given lat, lon location for the given tile (XYZ) in the given 'latLonReuse' array.
     * The new location is paired in the order lat, lon such that the latitude will be stored at
     * the index 0 and longitude at index 1.
     *
     * @param tileX the horizontal coordinate of the tile
     * @param tileY the vertical coordinate of the tile
     * @param zoom the zoom of the tile
     * @param latLonReuse the reused pair value (index 0 = latitude, index 1 = longitude) storing the result
     */
    protected fun tileToLatLon(tileX: Long, tileY: Long, zoom: Int, latLonReuse: DoubleArray) {
        // For tile (x, y) this yields the corner that callers treat as top-left. Passing (x + 1, y
        // + 1) gives the same tile's bottom-right corner.
        latLonReuse[0] = converter.tileYToLat(tileY, zoom, tileSizeOverride)
        latLonReuse[1] = converter.tileXToLon(tileX, zoom, tileSizeOverride)
    }

    /**
	 * Set the application context.
	 *
	 * @param ctx a context whose application context gets stored
	 */
	fun setAppContext(ctx: Context) {
		// Only the application context is kept, so the layer never holds on to a shorter-lived
		// context such as an Activity.
		appContext = ctx.applicationContext
	}

    /**
     * Is the given tile located in the bounds of the layer.
     * To calculate the bounds of a tile the top left, the bottom right and the two missing points
     * were used.
     * If any of those are within the specified map bounds the check on being inside the bounds will pass.
     * If a tile is not part of the bounds another loader gets used that does not get the tile from any
     * source. Instead an image from the 'assets' folder is loaded and returned.
     * A tile is inside of the bounds if the top-left, top-right, bottom-left, bottom-right corner or
     * any two points that represent a rectangle that is inside of the specified bounding box are inside
     * of the bounds.
     *
     * @param tileX The tile coordinate in easting/longitude direction
     * @param tileY The tile coordinate in northing/latitude direction
     * @param zoom The zoom level of the map
     * @return true if the location of the tile intersects the bounds otherwise false
     */
    open fun isTileInBounds(tileX: Long, tileY: Long, zoom: Int): Boolean {
        return tileIntersectsBox(getBoundingBox(), tileX, tileY, zoom)
    }
    
    /**
     * Is the given tile intersecting with the given bounding box
     * To calculate the bounds of a tile the top left, the bottom right and the two missing points
     * were used.
     * If any of those are within the specified map bounds the check on being inside the bounds will pass.
     * If a tile is not part of the bounds another loader gets used that does not get the tile from any
     * source. Instead an image from the 'assets' folder is loaded and returned.
     * A tile is inside of the bounds if the top-left, top-right, bottom-left, bottom-right corner or
     * any two points that represent a rectangle that is inside of the specified bounding box are inside
     * of the bounds.
     *
     * @param tileX The tile coordinate in easting/longitude direction
     * @param tileY The tile coordinate in northing/latitude direction
     * @param zoom The zoom level of the map
     * @param bbox the given bounding box (definded by top-left and bottom-right)
     * @return true if the location of the tile intersects the bounds otherwise false
     */
    protected fun tileIntersectsBox(bbox: BBox84, tileX: Long, tileY: Long, zoom: Int): Boolean {
        // The checks go from cheapest to most costly: first the four corners, then a full
        // rectangle overlap test.
        tileToLatLon(tileX, tileY, zoom, latLonBuffer)
        if (bbox.contains(latLonBuffer[0], latLonBuffer[1])) {
            return true
        }
        // These values are copied out before the next call overwrites the shared buffer.
        val latTop = latLonBuffer[0]
        val lonLeft = latLonBuffer[1]
        // The top-left of the diagonal neighbour is this tile's bottom-right corner. For example,
        // tile (3, 5) spans the corners from (3, 5) to (4, 6).
        tileToLatLon(tileX + 1, tileY + 1, zoom, latLonBuffer)
        if (bbox.contains(latLonBuffer[0], latLonBuffer[1])) {
            return true
        }
        val latBottom = latLonBuffer[0]
        // This is the bottom-left corner, which combines the bottom latitude with the left
        // longitude.
        if (bbox.contains(latBottom, lonLeft)) {
            return true
        }
        val lonRight = latLonBuffer[1]
        // This is the top-right corner, which combines the top latitude with the right longitude.
        if (bbox.contains(latTop, lonRight)) {
            return true
        }
        // No corner lies inside the box, but the box can still overlap the tile, for example when
        // it lies fully inside the tile or crosses it as a band. Arguments go in the order top,
        // right, bottom, left.
        tmpBox.set(latTop, lonRight, latBottom, lonLeft)
        return bbox.intersects(tmpBox)
    }

    /**
     * Is the given tile intersecting with the given bounding boxes
     * To calculate the bounds of a tile the top left, the bottom right and the two missing points
     * were used.
     * If any of those are within the specified map bounds the check on being inside the bounds will pass.
     * If a tile is not part of the bounds another loader gets used that does not get the tile from any
     * source. Instead an image from the 'assets' folder is loaded and returned.
     * A tile is inside of the bounds if the top-left, top-right, bottom-left, bottom-right corner or
     * any two points that represent a rectangle that is inside of the specified bounding box are inside
     * of the bounds.
     *
     * @param tileX The tile coordinate in easting/longitude direction
     * @param tileY The tile coordinate in northing/latitude direction
     * @param zoom The zoom level of the map
     * @param bboxes the given bounding boxes (definded by top-left and bottom-right)
     * @return true if the location of the tile intersects the bounds otherwise false
     */
    protected fun tileIntersectsAny(tileX: Long, tileY: Long, zoom: Int, vararg bboxes: BBox84): Boolean {
        // This uses the same corner-then-rectangle order as tileIntersectsBox, with each step
        // tried against every box. With no boxes the result is false.
        tileToLatLon(tileX, tileY, zoom, latLonBuffer)
        for (bbox in bboxes) {
            if (bbox.contains(latLonBuffer[0], latLonBuffer[1])) {
                return true
            }
        }
        // These values are copied before the buffer is reused for the opposite corner.
        val latTop = latLonBuffer[0]
        val lonLeft = latLonBuffer[1]

        tileToLatLon(tileX + 1, tileY + 1, zoom, latLonBuffer)
        for (bbox in bboxes) {
            if (bbox.contains(latLonBuffer[0], latLonBuffer[1])) {
                return true
            }
        }
        val latBottom = latLonBuffer[0]
        for (bbox in bboxes) {
            if (bbox.contains(latBottom, lonLeft)) {
                return true
            }
        }
        val lonRight = latLonBuffer[1]
        for (bbox in bboxes) {
            if (bbox.contains(latTop, lonRight)) {
                return true
            }
        }
        tmpBox.set(latTop, lonRight, latBottom, lonLeft)
        for (bbox in bboxes) {
            if (bbox.intersects(tmpBox)) {
                return true
            }
        }
        return false
    }

	/**
	 * Is the location defined by the given lat/lon for the given zoom level in the geographical bounds of
	 * the base map?
	 *
	 * @param lat The latitude in degrees
	 * @param lon The longitude in degrees
	 * @param zoom The zoom level.
	 * @return true if the location is in bounds otherwise false
	 */
	open fun isTileAtLocation(lat: Double, lon: Double, zoom: Int): Boolean {
        // The point is first turned into its containing tile, so the result covers the whole tile.
        // A point just outside the box still gives true if its tile overlaps the box.
        val tileX = converter.lonToTileX(lon, zoom, tileSizeOverride)
        val tileY = converter.latToTileY(lat, zoom, tileSizeOverride)
		return isTileInBounds(tileX, tileY, zoom)
	}

    /**
     * Build the path for the tile on the filesystem. If the tile does not intersect the bounds
     * the 'oob' path (prefixed by the local cache name if there is one) will be used.
     * Otherwise the path is built by the parent implementation.
     * To check if the tile intersects the bounding box look at #isTileInBounds(...)
     *
     * @param tileX the horizontal tile coordinate
     * @param tileY the vertical tile coordinate
     * @param zoom the zoom level
     * @return the path to the tile, either on the local cache or the 'oob' image
     */
    override fun buildTileFilePath(tileX: Long, tileY: Long, zoom: Int): String {
        // tile is out of bounds
        if (!isTileInBounds(tileX, tileY, zoom)) {
            // Every out-of-bounds tile maps to the same path, for example "cache/oob" for a cache
            // name of "cache/", or just "oob" with no cache name.
            val sb = StringBuilder()
            if (localCacheName != null) sb.append(localCacheName)
            sb.append("oob")
            return sb.toString()
        }
        return super.buildTileFilePath(tileX, tileY, zoom)
    }

    /**
     * Get the URL for the current tile coordinates. If the tile does not intersect the bounds
     * no URL is needed.
     *
     *
     *
     * This layer gets used together with the *OobTileLoader* which loads the default
     * image from the *assets* folder (no URL needed). Since this is the
     * case this method will return null if a tile to download is out of bounds.
     *
     * To check if the tile intersects the bounding box look at #isTileInBounds(...)
     *
     * @param tileX the horizontal tile coordinate
     * @param tileY the vertical tile coordinate
     * @param zoom_level the zoom level
     * @return the URL of the remote resource providing the tile or null if the tile is out of bounds
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoom_level: Int): String? {
        // A null URL means out-of-bounds tiles are never downloaded. Their image comes from the
        // asset instead.
        if (!isTileInBounds(tileX, tileY, zoom_level)) {
            return null
        }
        return super.getTileUrl(tileX, tileY, zoom_level)
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, msgLog: MessageLog?) {
        super.initialize(ctx, initConfig, msgLog)
        // The context is stored here as well, so it is available whether the layer is set up
        // through initialize or through prepare.
        appContext = ctx.applicationContext
    }

    override fun createTileLoadTask(tile: TileDescriptor): TileLayer {
        // The asset loader is used only for first attempts on out-of-bounds tiles with a stored
        // context. Retried tiles, or a layer with no context yet, go through the regular task.
        if (isNotRetried && !isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
            val ctx = appContext
            if (ctx != null) {
                return OobTileLoader(ctx, tile, tileFileName)
            }
        }
        return super.createTileLoadTask(tile)
    }

    override fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? {
        // return the OOB key if outside the bounds, otherwise the regular key
        if (!isTileInBounds(tileX, tileY, zoom))
            // All out-of-bounds tiles share one key, so the decoded asset is cached once and
            // reused for every such tile.
            return oobTileKey
        return super.getTileKey(tileX, tileY, zoom)
    }

	/**
	 * Loads an image from the asset folder and returns it. It is needed to indicate that there is not much
	 * data for certain locations.
	 *
	 * @constructor
	 * Constructor for a new OOB tile loader.
	 *
	 * @param ctx the context used to access the assets.
	 * @param tile the tile to load an 'OOB' canvas for
	 * @param assetName the name of the asset to load and use instead for 'oob' tiles.
	 */
	class OobTileLoader(ctx: Context, tile: TileDescriptor, private val assetName: String) :
            FileTileLoadTask(tile) {

		private val assets: AssetManager = ctx.assets
		
        override fun run() {
            AppLog.logDebug("OOB Runnable run() ...")

			try {
                // use closes the asset stream even when decoding throws.
                assets.open(assetName).use { inputStream ->
				    val bitmap = BitmapFactory.decodeStream(inputStream)
				    // When decoding yields null, neither a success nor a failure is dispatched.
				    // Only the finally step runs.
				    if (null != bitmap) {
					    fsProvider.cacheBitmap(tile, CachedTile(bitmap))
                        fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadSuccess, tile)
				    }
                }
			} catch (e: IOException) {
				AppLog.logError(e)
				fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadFail, tile)
			} catch (e: OutOfMemoryError) {
				AppLog.logError(e)
				fsProvider.failLoad(loadCallback, tile)
			} finally {
				// The tile is always marked finished, whichever branch ran.
				fsProvider.onTileFinished(tile)
			}
		}
	}
}
