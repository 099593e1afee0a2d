/*
 * Implements the pending-request queue on top of a memory tile cache. Lookups are answered from
 * memory when possible, and misses are handed to a TileLoader that shares the same cache.
 * Activity, pausing, flushing and zoom changes are forwarded to the loader.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.AppLog

/**
 * Serves tiles from a [MemoryTileCache] and requests missing tiles through a [TileLoader].
 *
 */
class TileCacheManager2(
    private val config: TileProvider.TileProviderConfig,
    private val memoryTileCache: MemoryTileCache = MemoryTileCache(config.cacheSize)) : PendingRequestQueue {

    private val appContext: Context

    private val tileLoader: TileLoader
    /**
     * The loader may run twice as many requests as the cache holds tiles; for example, a cacheSize
     * of 20 allows 40.
     */
    private val maxConcurrentRequests = config.cacheSize * 2
    private var enabled = false

    init {
        appContext = config.ctx.applicationContext
        tileLoader = TileLoader(appContext, config, memoryTileCache, maxConcurrentRequests)
    }

    /**
     * A new request position is passed to the loader as a zoom change, so the loader can drop work
     * for another zoom level.
     */
    override fun enqueueRequest(tx: Long, ty: Long, z: Int) {
        tileLoader.onZoomChanged(tx, ty, z)
    }

    override fun createRequest(ctx: Context, tile: TileDescriptor): CachedTile? {
        // On a cache hit, the return inside apply leaves the method at once with the cached tile,
        // so no load is started. On a miss, also runs requestTile and the method returns null.
        return memoryTileCache.getTile(tile.url)?.apply { return this }.also {
            requestTile(ctx, tile)
        }
    }

    /**
     * Only the memory cache is cleared here; requests already in the loader keep running.
     */
    override fun cancelAll() {
        memoryTileCache.clear()
    }

    override fun getPendingRequestsCount() = tileLoader.getPendingRequestsCount()

    override fun getPendingRequests() = tileLoader.getPendingRequests()

    /**
     * Reports idle exactly when the last setActive call passed false, or before any call.
     */
    override fun isIdle() = !enabled

    @Synchronized
    override fun setActive(active: Boolean) {
        tileLoader.setActive(active)
        enabled = active
    }

    override fun shutdown() {
        tileLoader.shutdown()
        memoryTileCache.clear()
    }

    override fun stopPendingRequests(paused: Boolean) {
        tileLoader.setPaused(paused)
    }

    override fun flush() {
        tileLoader.flush()
    }

    /**
     * Loader failures are logged and swallowed, so a failed request makes createRequest return
     * null rather than throw.
     */
    private fun requestTile(applicationContext: Context, tile: TileDescriptor) {
        try {
            tileLoader.requestTile(tile, config.tileLoadCallback)
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
    }
}
