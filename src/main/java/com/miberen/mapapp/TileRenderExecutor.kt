/*
 * Downloads tiles on a thread pool and tracks one pending task per tile URL in an
 * insertion-ordered map, so duplicate requests are ignored. Changing zoom cancels every pending
 * task. While stopPendingRequests runs, the stopping flag rejects new requests and task removals.
 * Most access to the map is synchronized on this instance, including the pool's rejection handler.
 */
package com.miberen.mapapp

import app.util.AppLog
import android.content.Context
import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A [OverlayTileSource] with an [Executor].
 */
class TileRenderExecutor(ctx: Context, private val memCache: MemoryTileCache, sdcardRoot: File, appCacheRoot: File,
                         private val maxThreads: Int, numberOfThreads: Int) :
    OverlayTileSource(appCacheRoot, sdcardRoot) {

    /** The app context. */
    private val appContext = ctx.applicationContext
    /** The executor that deals with requests, if any. */
    private var executor: ThreadPoolExecutor? = null
    /** Map of URLs to [Future]s */
    private val pendingTasks = LinkedHashMap<String, MtFutureTask>()
    /** Flag indicating if the executor is currently stopping. */
    private var stopping = false

    var threadCount = numberOfThreads
        set(value) {
            // Changing the count cancels pending work and replaces the pool with one whose core
            // size is the new value. This value must not exceed maxThreads, or the
            // ThreadPoolExecutor constructor throws IllegalArgumentException.
            if (value != field) {
                stopPendingRequests(false)
                field = value
                executor?.shutdown()
                executor = createExecutor(field)
            }
        }

    /** Track last map zoom level. */
    private var lastZoom = -1

    init {
        executor = createExecutor(numberOfThreads)
    }

    private fun createExecutor(nrThreads: Int): ThreadPoolExecutor {
        AppLog.log("createThreadPoolExecutor: numberOfThreads -> $nrThreads")
        // The queue holds maxThreads * 2 tasks; for example, 8 when maxThreads is 4.
        return ThreadPoolExecutor(nrThreads,
            maxThreads,
            45L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(maxThreads * 2),
            { r -> Thread(r) },
            { r, e ->
                if (!e.isShutdown) {
                    // When both threads and queue are full, the oldest queued task is dropped and
                    // untracked, and the new one is retried.
                    val dropped = e.queue.poll()
                    synchronized(this) {
                        (dropped as? MtFutureTask)?.let { pendingTasks.values.remove(it) }
                    }
                    e.execute(r)
                }
            }
        )
    }

    private fun submitTask(tile: TileDescriptor, callback: LoadResultListener) {
        // A tile with no cache file is not submitted.
        getTileFile(tile)?.let { file ->
            val q = TileDownloadTask(appContext, this, tile, file, callback)
            val ft = MtFutureTask(q)
            try {
                executor?.execute(ft)
                // The URL is recorded only after execute returns without throwing, so a rejected
                // task is never tracked.
                pendingTasks[tile.url] = ft
            } catch (e: RejectedExecutionException) {
                AppLog.logErrorTagged(e)
            }
        }
    }

    /**
     * Cancel all tasks.
     */
    @Synchronized
    private fun cancelAllTasks() {
        try {
            try {
                for (task in pendingTasks.values) {
                    // cancel(false) leaves running downloads uninterrupted; remove takes a queued
                    // task out of the pool's queue.
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (e: ConcurrentModificationException) {
                AppLog.logErrorTagged(e)
            }

            pendingTasks.clear()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
    }

    public override fun onZoomChanged(x: Long, y: Long, zoom: Int) {
        // The first call only records the zoom. Going from 12 to 12 keeps tasks; going from 12 to
        // 13 cancels all of them.
        if (lastZoom != -1 && lastZoom != zoom) {
            cancelAllTasks()
        }
        lastZoom = zoom
    }

    val pendingTaskValues: Collection<MtFutureTask>
        get() {
            return pendingTasks.values
        }

    val pendingCount: Int
        get() = pendingTasks.size

    fun removeTask(tile: TileDescriptor) {
        if (!stopping) {
            synchronized(this) {
                // Skipped while stopping, because stopPendingRequests clears the whole map itself.
                pendingTasks.remove(tile.url)
            }
        }
    }

    @Synchronized
    fun requestTile(tile: TileDescriptor, callback: LoadResultListener) {
        // refuse to accept requests if currently stopping
        if (stopping) {
            return
        }

        val tileUrl = tile.url
        // The same URL is never queued twice while its task is still tracked.
        if (pendingTasks.containsKey(tileUrl)) {
            return
        }

        submitTask(tile, callback)
    }

    /** The key of this executor: its tile cache folder. */
    fun key(): String = sdcardRoot.path

    /** Keeps a downloaded tile in the memory cache. */
    fun store(tile: TileDescriptor, cachedTile: CachedTile) {
        // Tiles without a key are not cached.
        tile.key?.let { memCache.put(it, cachedTile) }
    }

    /** The TLS context of the tile downloads. */
    fun sslContext(): javax.net.ssl.SSLContext = javax.net.ssl.SSLContext.getDefault()

    fun notifySuccess(callback: LoadResultListener, msg: LoadResultListener.LoadResult, tile: TileDescriptor) {
        if (!stopping) {
            // Always reports RetrieveSuccess, and only when not stopping.
            callback.onLoadResult(LoadResultListener.LoadResult.RetrieveSuccess, tile)
        }
    }

    /**
     * Drop all queued render requests.
     */
    fun flush() {
        cancelAllTasks()
        // purge drops the cancelled tasks still sitting in the queue.
        executor?.purge()
    }

    fun shutdown() {
        synchronized(this) {
            executor?.also {
                // shutdownNow interrupts workers. Nulling the executor makes later calls through
                // executor?. do nothing.
                it.shutdownNow()
                it.purge()
                executor = null
            }
        }
    }

    @Synchronized
    fun stopPendingRequests(restart: Boolean) {
        AppLog.log("MapTileRenderExecutor#stopPendingRequests: restart=$restart")
        try {
            // The flag is reset in finally, so an exception during cancellation cannot leave new
            // requests blocked.
            stopping = true
            try {
                for (task in pendingTasks.values) {
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (e: ConcurrentModificationException) {
                AppLog.logErrorTagged(e)
            }

            pendingTasks.clear()
            executor?.purge()

            if (restart) {
                executor?.shutdown()
                // The new pool uses the current threadCount.
                executor = createExecutor(threadCount)
            }
        } finally {
            stopping = false
        }
    }

    companion object
}
