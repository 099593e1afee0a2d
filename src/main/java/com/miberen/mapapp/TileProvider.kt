/*
 * Returns a tile from the memory cache right away, or else starts an asynchronous request and
 * returns null, with results going to the configured callback. For a cache miss, a flow on the
 * Default dispatcher asks the tile whether it needs a download for its local cache root. The
 * answer then sends it to the disk cache, to a shared TileRenderExecutor for overlay layers, or to
 * the TileLoader. Queue operations such as pending counts, stop and flush go to the render
 * executor once one exists, and to the downloader otherwise. The enabled flag, switched by
 * setActive, is the only thing isIdle reports, and it gates downloads.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Provides bitmaps from given [MapLayer].
 */
class TileProvider(
    private val config: TileProviderConfig
) :
    PendingRequestQueue {

    private val memoryCache: MemoryTileCache = MemoryTileCache(config.cacheSize)
    private val diskCache = TileFileProvider(memoryCache, config.sdCardCacheRoot, config.appCacheRoot)
    /**
     * Twice the configured cache size; the same value goes to the downloader and to the render
     * executor.
     */
    private val memoryCacheSize = config.cacheSize * 2
    private val appContext: Context = config.ctx.applicationContext
    private val downloader = TileLoader(appContext, config, memoryCache, memoryCacheSize)
    /**
     * Every tile request flow is launched here, so the routing after a cache miss happens on IO
     * threads.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Created lazily by the first overlay tile; from then on it takes over pending counts,
     * stopping and flushing from the downloader.
     */
    private var tiledProvider: TileRenderExecutor? = null
    private var enabled: Boolean = false

    private fun loadTiles(tile: TileDescriptor): Flow<Boolean> =
        flow {
            val localFile = cacheFileFor(tile)

            emit(tile.needsDownload(appContext, localFile))
        }.flowOn(Dispatchers.Default)

    private fun cacheFileFor(tile: TileDescriptor): File {
        // Layers reporting isNotReady are checked against the app cache root, all others against
        // the SD card root.
        return if (tile.layer.isNotReady) {
            diskCache.appCacheRoot
        } else {
            diskCache.sdCardRoot
        }
    }


    @Synchronized
    private fun ensureOverlayProvider(layer: TiledMapLayer): TileRenderExecutor {
        // The one executor is shared by all overlay layers, so a layer with a different thread
        // setting changes its thread count rather than creating a new executor.
        val threadCount = if (layer.useMultipleThreads()) 4 else 1

        if (tiledProvider == null) {
            tiledProvider = TileRenderExecutor(
                appContext,
                memoryCache,
                config.sdCardCacheRoot,
                config.appCacheRoot,
                memoryCacheSize,
                threadCount
            )
        }
        else if (tiledProvider!!.threadCount != threadCount) {
            tiledProvider?.threadCount = threadCount
        }
        return tiledProvider!!
    }

    private fun requestTile(tile: TileDescriptor) {
        loadTiles(tile).onEach { loaded ->
            if (loaded) {
                diskCache.loadTile(tile, config.tileLoadCallback)
            } else {
                if (tile.layer.isOverlay) {
                    ensureOverlayProvider(tile.layer).requestTile(tile, config.tileLoadCallback)
                } else if (!isIdle() && tile.key != null) {
                    downloader.requestTile(tile, config.tileLoadCallback)
                }
            }

        }.launchIn(scope)
    }

    override fun isIdle(): Boolean {
        return !enabled
    }

    override fun enqueueRequest(x: Long, y: Long, zoom: Int) {
        downloader.enqueueRequest(x, y, zoom)
        // The render executor, if any, is told about the zoom change as well.
        tiledProvider?.onZoomChanged(x, y, zoom)
    }

    override fun createRequest(ctx: Context, tile: TileDescriptor): CachedTile? {
        memoryCache.getTile(tile.url)?.let { return it }

        requestTile(tile)
        return null
    }

    @Synchronized
    override fun setActive(isActive: Boolean) {
        if (enabled == isActive) return
        // Activating before any overlay executor exists first clears the downloader's pending
        // requests, passing false for isPaused.
        if (isActive && tiledProvider == null) {
            stopPendingRequests(false)
        }
        enabled = isActive
    }

    @Synchronized
    override fun stopPendingRequests(isPaused: Boolean) {
        // Once a render executor exists, the downloader's queue is no longer stopped here.
        tiledProvider?.stopPendingRequests(isPaused) ?: downloader.stopPendingRequests(isPaused)
    }

    @Synchronized
    override fun shutdown() {
        downloader.shutdown()
        tiledProvider?.shutdown()
        memoryCache.clear()
    }

    @Synchronized
    override fun cancelAll() {
        // Only the memory cache is cleared; queued requests keep running.
        memoryCache.clear()
    }

    override fun getPendingRequestsCount(): Int =
        tiledProvider?.pendingCount ?: downloader.pendingCount()

    override fun getPendingRequests(): Collection<Any?>? {
        val provider = tiledProvider
        return if (provider != null) provider.pendingTaskValues else downloader.getPendingRequests()
    }

    override fun flush() {
        downloader.flush()
        tiledProvider?.flush()
    }

    override fun toString(): String {
        return "Default MapTileProvider"
    }

    class TileProviderConfig(
        val ctx: Context,
        val cacheSize: Int,
        val sdCardCacheRoot: File,
        val appCacheRoot: File,
        val tileLoadCallback: LoadResultListener,
    )
}
