/*
 * Wraps each tile request in an MtFutureTask queued on a four-thread pool, tracked by URL in
 * pendingTasks until release drops it or a cancel clears it. Tiles of a layer with a TileSaver go
 * through RenderTileTask, which renders into the cache unless an up-to-date file exists, then
 * loads from there; other tiles get a TileLoadTask directly. Results reach the listener most
 * recently passed to requestTile unless the loader is stopped. Zoom changes, pausing, flush and
 * shutdown cancel everything pending; after shutdown, setActive(true) builds a new pool.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.AppLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs [TileLoadTask]s (file cache first, then download) on a thread pool and puts the
 * loaded tiles into the memory cache.
 */
class TileLoader(
    ctx: Context,
    config: TileProvider.TileProviderConfig,
    private val memCache: MemoryTileCache,
    private val maxRequests: Int
) {
    private val appContext = ctx.applicationContext

    /** Root of the tile cache. */
    val cacheDir: File = config.sdCardCacheRoot

    /** Root for tiles of layers that are not ready. */
    val tempDir: File = config.appCacheRoot

    /**
     * Replaced on every accepted requestTile, so all results, older ones included, go to the
     * latest listener.
     */
    private var callback: LoadResultListener = config.tileLoadCallback
    /**
     * Insertion order makes the first key the oldest request, which requestTile evicts when full.
     */
    private val pendingTasks = LinkedHashMap<String, MtFutureTask>()
    private var executor: ThreadPoolExecutor? = createExecutor()

    @Volatile
    private var stopped = false

    @Volatile
    private var paused = false

    /**
     * -1 means no zoom seen yet, so the first onZoomChanged cancels nothing.
     */
    private var lastZoom = -1

    private fun createExecutor(): ThreadPoolExecutor {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past four threads.
        return ThreadPoolExecutor(
            THREADS, THREADS, 30L, TimeUnit.SECONDS,
            LinkedBlockingQueue(), { r -> Thread(r, "TileLoader") }
        )
    }

    @Synchronized
    fun requestTile(tile: TileDescriptor, cb: LoadResultListener) {
        if (stopped || paused) return
        callback = cb
        val key = tile.url
        if (pendingTasks.containsKey(key)) return
        // With maxRequests 3 and A, B, C pending, requesting D cancels and dequeues A, then queues
        // D.
        if (pendingTasks.size >= maxRequests) {
            // drop the oldest request, the map has moved on
            val oldest = pendingTasks.keys.first()
            pendingTasks.remove(oldest)?.let {
                it.cancel(false)
                executor?.remove(it)
            }
        }
        val saver = tile.layer.createTileSaver(appContext)
        val ft = MtFutureTask(if (saver != null) RenderTileTask(tile, saver) else TileLoadTask(appContext, this, tile))
        try {
            // With no executor (after shutdown) the request is dropped and not recorded as
            // pending.
            executor?.execute(ft) ?: return
            pendingTasks[key] = ft
        } catch (e: RejectedExecutionException) {
            AppLog.logErrorTagged(e)
        }
    }

    /**
     * The map shows another zoom level: requests of the former level are cancelled.
     */
    @Synchronized
    fun onZoomChanged(x: Long, y: Long, zoom: Int) {
        // Going from zoom 12 to 13 cancels all; a repeated 13 keeps them.
        if (lastZoom != -1 && lastZoom != zoom) {
            cancelAll()
        }
        lastZoom = zoom
    }

    fun enqueueRequest(x: Long, y: Long, zoom: Int) = onZoomChanged(x, y, zoom)

    @Synchronized
    private fun cancelAll() {
        for (task in pendingTasks.values) {
            // cancel(false) does not interrupt a running task; remove only takes it out of the
            // queue if not yet started.
            task.cancel(false)
            executor?.remove(task)
        }
        pendingTasks.clear()
    }

    fun getCacheFile(tile: TileDescriptor): File? {
        // Layers that are not ready write to the app cache root instead of the tile cache root.
        return tile.resolveCacheFile(if (tile.layer.isNotReady) tempDir else cacheDir)
    }

    fun putTile(tile: TileDescriptor, cachedTile: CachedTile) {
        memCache.put(tile.url, cachedTile)
    }

    fun onLoadResult(result: LoadResultListener.LoadResult, tile: TileDescriptor) {
        // Checks only stopped, so a paused loader still delivers results of tasks already running.
        if (!stopped) callback.onLoadResult(result, tile)
    }

    fun onOutOfMemory(tile: TileDescriptor) {
        // Frees the memory cache before reporting the failure.
        memCache.clear()
        onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
    }

    fun isStopped() = stopped || paused

    fun release(tile: TileDescriptor) {
        synchronized(this) {
            pendingTasks.remove(tile.url)
        }
    }

    @Synchronized
    fun getPendingRequestsCount() = pendingTasks.size

    fun pendingCount() = getPendingRequestsCount()

    @Synchronized
    fun getPendingRequests(): Collection<Any?> = ArrayList<Any?>(pendingTasks.values)

    @Synchronized
    fun setActive(active: Boolean) {
        // Needed after shutdown, which nulls the executor.
        if (active && executor == null) {
            executor = createExecutor()
        }
        stopped = !active
    }

    @Synchronized
    fun setPaused(paused: Boolean) {
        this.paused = paused
        if (paused) cancelAll()
    }

    fun stopPendingRequests(isPaused: Boolean) = setPaused(isPaused)

    @Synchronized
    fun flush() {
        cancelAll()
        // Removes the cancelled futures still sitting in the queue.
        executor?.purge()
    }

    @Synchronized
    fun shutdown() {
        stopped = true
        cancelAll()
        // Unlike cancelAll, this interrupts running tasks.
        executor?.shutdownNow()
        executor = null
    }

    /**
     * A tile of a layer that draws its tiles on the device (its [TileSaver], e.g. a Mapsforge map): rendered into the
     * cache by a [TileRenderTask] unless an up-to-date file is there, then loaded from the cache by a [TileLoadTask].
     */
    private inner class RenderTileTask(tile: TileDescriptor, private val saver: TileSaver) :
        TileTask(tile), TileDownloader.TileDownloadListener {

        override fun run() {
            val root = if (tile.layer.isNotReady) tempDir else cacheDir
            // An existing, up-to-date file skips rendering and goes straight to loading, with zero
            // bytes and directories reported.
            if (tile.getExistingFile(root)?.takeIf { tile.layer.isUpToDate(appContext, it) } != null) {
                onTileDownloaded(tile, 0, 0)
            } else {
                // Renders on this pool thread; the renderer reports back through this task's
                // listener methods.
                TileRenderTask(tile, root, saver, this).run()
            }
        }

        override fun onTileDownloaded(tile: TileDescriptor, bytesDownloaded: Int, dirsCreated: Int) {
            // A task cancelled while rendering only frees its pending slot; otherwise the rendered
            // file is loaded on the same thread.
            if (isCancelled) release(tile) else TileLoadTask(appContext, this@TileLoader, tile).run()
        }

        override fun onTileFailed(tile: TileDescriptor) {
            onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
            release(tile)
        }
    }

    companion object {
        private const val THREADS = 4
    }
}
