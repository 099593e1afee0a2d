/*
 * Provides a tiled map layer whose tile URLs come from a formatter chosen by URL scheme, and which
 * keeps a geographic bounding box for out-of-bounds handling. initialize must run first, with an
 * InitConfig. It creates the formatter, takes the formatter's name as baseUrl, raises the minimum
 * zoom to the formatter's count and stores the box. Before initialize, getTileUrl throws on the
 * uninitialised lateinit formatter, and the box is the whole world. When isNotRetried holds, tiles
 * outside the box are handed to an out-of-bounds loader instead of the normal load task.
 */
package de.miberen.tilemapview.tcs

import app.util.AppLog

import android.content.Context

import com.miberen.mapapp.OutOfBoundsTileLayer
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.TileLayer
import com.miberen.mapapp.TileSourceFactory
import com.miberen.mapapp.UnitFormatter
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.model.BBox84

class CustomTileCacheInfo : OutOfBoundsTileLayer() {

    /**
     * Extends the base layer config with a URL scheme, an optional key and an optional bounding
     * box, passing the other values to the superclass.
     */
    class InitConfig(
        val urlScheme: String,
        baseUrl: String,
        val key: String?,
        label: String,
        localCacheName: String,
        attribution: String?,
        box: BBox84?,
        minZoomLevel: Int,
        maxZoomLevel: Int,
        srid: Int,
        isTiledOverlay: Boolean,
        dontRetryOnHttpError: Boolean
    ) : TiledMapLayer.LayerConfig(
        baseUrl,
        label,
        localCacheName,
        attribution,
        minZoomLevel,
        maxZoomLevel,
        srid,
        isTiledOverlay,
        dontRetryOnHttpError
    ) {

        /**
         * A null box widens to the whole world, so this box is never null.
         */
        val box = box ?: BBox84.world()
    }

    private var configBBox: BBox84? = null

    private var bbox: BBox84

    /**
     * Property initialisers run in order, so configBBox is still null here and bbox always starts
     * as the whole world.
     */
    init {
        bbox = configBBox ?: BBox84.world()
    }

    override fun getBoundingBox(): BBox84 = bbox

    private lateinit var urlBuilder: UnitFormatter

    val urlFormatter: UnitFormatter
        get() = urlBuilder

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String {
        // Each generated URL is logged before it is returned.
        return urlFormatter.formatRange(tx, ty, zoomLevel).apply { AppLog.log(this) }
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorReport: MessageLog?) {
        // The superclass is initialised first, so a wrong config type throws only after that step
        // has already run.
        super.initialize(ctx, initConfig, errorReport)

        if (initConfig is InitConfig) {
            urlBuilder = TileSourceFactory.createSource(initConfig.urlScheme, initConfig.baseUrl, initConfig.key)
            // baseUrl is taken from the formatter rather than from the config, so it can differ
            // from initConfig.baseUrl.
            baseUrl = urlFormatter.name

            // Example: a configured minZoom of 2 with a formatter count of 5 gives minZoomLevel 5,
            // while a minZoom of 8 stays 8.
            minZoomLevel = initConfig.minZoom.coerceAtLeast(urlFormatter.count)

            configBBox = initConfig.box
            bbox = initConfig.box

        } else {
            throw IllegalArgumentException("init config must be of type CustomTCInitConfig!")
        }
    }

    override fun createTileLoadTask(tile: TileDescriptor): TileLayer {
        // Only tiles outside the box, and only while isNotRetried holds, get an OobTileLoader.
        // getAppContext must be non-null here or the !! throws.
        return if (isNotRetried && !isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
            OobTileLoader(getAppContext()!!, tile, tileFileName)
        } else super.createTileLoadTask(tile)
    }

    /**
     * Replaces the box returned by getBoundingBox but leaves configBBox unchanged.
     */
    override fun applyBounds(box: BBox84) {
        bbox = box
    }
}
