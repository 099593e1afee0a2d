package com.miberen.mapapp

import android.content.Context
import app.util.TileUrlBuilder
import util.TileUrlBuilders
import java.io.File

/**
 * A tiled map layer stored in a local cache.
 */
class LocalTiledMapLayer : TiledMapLayer() {

    private lateinit var localPathBuilder: TileUrlBuilder

    private var readOnly = false
    private var tileCacheable = true

    init {
        setBaseUrl(null)
        setTileSize(256)
        setNotReady(true)
    }

    private fun buildLocalPath(tx: Long, ty: Long, zoom: Int): String {
        return localPathBuilder.format(tx, ty, zoom)
    }

    override fun buildTileFilePath(tx: Long, ty: Long, zoom: Int): String? {
        return buildLocalPath(tx, ty, zoom)
    }

    override fun getTileUrl(tx: Long, ty: Long, zoom: Int): String? {
        // not over HTTP
        return null
    }

    override fun isNotReady(): Boolean {
        return readOnly
    }

    override fun initialize(ctx: Context, initConfig: LayerConfig, errorReport: MessageLog?) {
        super.initialize(ctx, initConfig, errorReport)
        val path = initConfig.localCacheName
        if (path == null) {
            errorReport?.addError("An error occurred", "The path to the cache is not set!")
            return
        } else {
            val fPath = File(path)
            if (!fPath.exists()) {
                errorReport?.addError("An error occurred", "The given dir ${fPath.absolutePath} does not exist!")
            }
        }

        setCacheRoot(path)
        setCacheable(true)
        setReadOnly(false)

        val sb = StringBuilder(path)
        if (!(path.endsWith("\\") || path.endsWith("/"))) {
            sb.append("/")
        }
        localPathBuilder = TileUrlBuilders.SimpleTileUrlBuilder(sb.toString(), initConfig.fileExtension)

        setNotReady(false)
    }

    override val isOverlay: Boolean
        get() = tileCacheable

    override fun createTile(tile: Tile): TileLayer {
        val file = File(buildLocalPath(tile.tileX, tile.tileY, tile.zoom))
        return FileTileLoader(tile, file)
    }

    override fun getTileFileNameFor(tx: Long, ty: Long, zoom: Int): String? {
        return null
    }


}
