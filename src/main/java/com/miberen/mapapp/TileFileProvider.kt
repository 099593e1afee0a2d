package com.miberen.mapapp

import java.io.File
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads tiles asynchronously and puts their bitmaps into a memory cache.
 *
 */
class TileFileProvider(private val memCache: KeyedCache, val sdCardRoot: File, val appCacheRoot: File) {

    private val executor: ExecutorService
    private val pendingTiles: HashSet<String>

    init {
        // At most three tiles load at the same time.
        val num = 3
        executor = Executors.newFixedThreadPool(num)
        pendingTiles = HashSet()
    }

    private fun resolveTileDir(tile: TileDescriptor): File {
        // Tiles of a layer that is not ready are read from the app cache, all others from the SD
        // card root.
        return if (tile.layer.isNotReady) appCacheRoot else sdCardRoot
    }

    fun getTileFile(tile: TileDescriptor): File? {
        return tile.getExistingFile(resolveTileDir(tile))
    }

    fun failLoad(callback: LoadResultListener, tile: TileDescriptor) {
        // Clears the whole memory cache, not just this tile, before reporting the failure.
        memCache.clear()
        callback.onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
    }

    /**
     * Loads a tiles asynchroniously by creating a correct Runnable
     * according to the supplied tile layer.
     *
     * @param tile
     * The tile to load
     * @param callback
     * The callback to call once the tile has been loaded from file
     */
    fun loadTile(tile: TileDescriptor, callback: LoadResultListener) {
        // When the layer gives no task, nothing is queued and the callback is never called.
        val r = tile.layer.createTileLoadTask(tile)
        if (null != r) {
            // Keyed by tile url; a second request for a pending url is dropped. onTileFinished
            // must run for every queued tile, or that url never loads again.
            synchronized(pendingTiles) {
                //only start loading if we are not already loading the same tile.
                if (pendingTiles.add(tile.url)) {
                    r.drawTile(this, callback)
                    executor.execute(r)
                }
            }
        }
    }

    /**
     * Put a bitmap into the cache.
     *
     * @param tile
     * The tile for which to cache.
     * @param bmp
     * The bitmap to cache.
     */
    fun cacheBitmap(tile: TileDescriptor, bmp: CachedTile) {
        memCache.put(tile.url, bmp)
    }

    /**
     * Inform the TileFileProvider that the tile load has finished. This is used to removed the tile
     * from the pending tiles.
     *
     * @param tile The tile (request) that has finished loading.
     */
    fun onTileFinished(tile: TileDescriptor) {
        synchronized(pendingTiles) {
            pendingTiles.remove(tile.url)
        }
    }

    fun dispatch(callback: LoadResultListener, msg: LoadResultListener.LoadResult, tile: TileDescriptor) {
        callback.onLoadResult(msg, tile)
    }

}
