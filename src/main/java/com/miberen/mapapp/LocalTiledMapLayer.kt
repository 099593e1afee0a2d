/*
 * Serves tiles from a directory on the device rather than over HTTP. initialize takes the cache
 * path from the config and builds a TileUrlBuilder rooted there. Every tile lookup, whether a file
 * path, a tile file name or a load task, goes through that builder, and getTileUrl always returns
 * null.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.TileUrlBuilder
import java.io.File

/**
 * A tiled map layer stored in a local cache.
 */
class LocalTiledMapLayer : TiledMapLayer() {

    /**
     * Assigned only in initialize after the path check, so any lookup made before then, or after a
     * null path, throws UninitializedPropertyAccessException.
     */
    private lateinit var localPathBuilder: TileUrlBuilder

    private var readOnly = false
    private var tileCacheable = true

    init {
        baseUrl = null
        tileSizeOverride = 256
        ready = false
    }

    private fun buildLocalPath(tx: Long, ty: Long, zoom: Int): String {
        return localPathBuilder.format(tx, ty, zoom)
    }

    override fun buildTileFilePath(tx: Long, ty: Long, zoom: Int): String {
        return buildLocalPath(tx, ty, zoom)
    }

    override fun getTileUrl(tx: Long, ty: Long, zoom: Int): String? {
        // not over HTTP
        return null
    }

    override val isNotReady: Boolean
        get() = readOnly

    override fun initialize(ctx: Context, initConfig: LayerConfig, errorReport: MessageLog?) {
        super.initialize(ctx, initConfig, errorReport)
        val path = initConfig.cacheDir
        // A null path returns early with ready still false, while a missing directory is only
        // reported and setup continues.
        if (path == null) {
            errorReport?.addError("An error occurred", "The path to the cache is not set!")
            return
        } else {
            val fPath = File(path)
            if (!fPath.exists()) {
                errorReport?.addError("An error occurred", "The given dir ${fPath.absolutePath} does not exist!")
            }
        }

        cacheDir = "$path/"
        ready = true
        readOnly = false

        val sb = StringBuilder(path)
        // A slash is appended only when the path lacks one, e.g. "/sdcard/tiles" becomes
        // "/sdcard/tiles/".
        if (!(path.endsWith("\\") || path.endsWith("/"))) {
            sb.append("/")
        }
        localPathBuilder = TileUrlBuilder.SimpleTileUrlBuilder(sb.toString(), initConfig.attribution)

        ready = true
    }

    override var isOverlay: Boolean
        get() = tileCacheable
        set(value) {
            tileCacheable = value
        }

    override fun createTileLoadTask(tile: TileDescriptor): TileLayer {
        // Each tile is read straight from its file, with no network step.
        val file = File(buildLocalPath(tile.tileX, tile.tileY, tile.zoom))
        return FileTileLoader(tile, file)
    }

    override fun getTileFileNameFor(tx: Long, ty: Long, zoom: Int): String {
        return buildLocalPath(tx, ty, zoom)
    }


}
