/*
 * Downloads or renders every map tile inside a bounding box for each zoom level from fromZoom to
 * toZoom. Tiles are saved as files under the cache directory, or in the layer's tile database when
 * it has one. A TileIterator walks the tiles in radial order. Each tile of the layer, and of its
 * parent layer if there is one, is either submitted to a thread pool or counted as skipped. Worker
 * callbacks update the shared counters while holding the task's monitor. After each pass, onDone
 * waits for the pool to finish and may start another pass; at the end the download is either
 * stored in BulkDownloadManager or deleted from it.
 */
package com.miberen.mapapp.lrt

import com.miberen.mapapp.CachedMapsListActivity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.util.AppLog
import app.util.FileUtils2
import app.util.Measure
import app.util.DeviceUtils
import util.TaskWakeLock
import app.util.TileIterator
import app.util.UnitFormatter
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MbTilesRepository
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TextHelper
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.TileDownloader
import com.miberen.mapapp.TileRenderTask
import com.miberen.mapapp.TileSaver
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R.string as AppResources2
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Caches the map tiles of a bounding box, either as files in the cache directory or in the tile
 * database of the layer. If the layer has a parent layer, its tiles are cached as well.
 *
 * @param activity The app's [Activity]
 * @param baseMapLayer The map layer to cache
 * @param bbox The bounding box in which to download all map tiles
 * @param fromZoom The zoom level to start at
 * @param toZoom The maximum zoom level to cache. Should be bigger then the start zoom.
 * @param baseScale The base scale of the map layer
 * @param blkDlId The id of the bulk download
 */
class CacheMapBBoxLongRunningTask(
    activity: Activity,
    val baseMapLayer: TiledMapLayer,
    private val bbox: BBox84,
    override val fromZoom: Int,
    override val toZoom: Int,
    private val baseScale: Float,
    blkDlId: Long,
) : AbstractCacheMapLongRunningTask(activity, TAG), TileDownloader.TileDownloadListener, TaskWakeLock.Listener {

    companion object {
        /**
         * The logger tag
         */
        val TAG: String = CacheMapBBoxLongRunningTask::class.java.name
    }

    override val bulkDownloadId: Long = blkDlId

    /**
     * Replaced by onRange at the start of each zoom level, so it only ever holds the range of the
     * level being iterated.
     */
    override var tileRange: TileRange? = null
    override var listener: TaskListener? = null

    /**
     * When true, shouldDownload returns true for every tile the size estimator supports, even if
     * the tile is already stored.
     */
    private var overwriteExisting = false

    //the (indicated) total count of tiles
    override var totalCount: Long = 0
    /**
     * Only onTileFailed increases this, so it counts failed tiles, not every processed tile.
     */
    override var processedCount: Long = 0
    override var doneCount: Long = 0
    override var skippedCount: Long = 0

    /**
     * The estimated total size of the saved tiles.
     */
    override var bytesTotal: Long = 0

    //performance measuring
    override var speed: Double = 0.0
    /**
     * Time in epoch milliseconds of the last reported progress. Because it starts at 0, the first
     * updateProgress call always reports.
     */
    private var lastProgressUpdate: Long = 0

    private var statusMessage: String? = null

    /**
     * Assigned in the second init block: 1 when the layer gives a TileSaver, 5 otherwise.
     */
    private val threadCount: Int

    private var executor: ExecutorService? = null

    private val cacheDir = AppHelper.getBaseCacheDir(appContext)
    /**
     * The block size of the file system that holds the cache directory; alignToBlock uses it to
     * estimate the disk space a tile file takes.
     */
    private val cacheSizeLimit = FileUtils2.getBlockSize(cacheDir).toLong()

    /**
     * Passed to UnitFormatter.formatDuration when building the duration progress text.
     */
    private val progressCounter = Measure()
    private val sizeEstimator = MapTileUtils()

    //async download related
    private val pendingFutures = HashMap<TileDescriptor, Future<*>>()

    /**
     * Answers shouldDownload's question of whether a database layer already holds a tile.
     */
    private val tileDbChecker = MbTilesRepository()

    /**
     * Called from the synchronized worker callbacks, so it runs while holding the task's monitor.
     * It reports at most once per 1000 ms and skips every other call.
     */
    private fun updateProgress() {
        AppLog.logDebug("checkUpdateProgress")
        val currentTime = System.currentTimeMillis()

        //update the progress ~every second or so.
        if (currentTime - lastProgressUpdate >= 1000) {
            // progress is the start time of the current pass, set in run and again in onDone
            // before each retry.
            val duration = System.currentTimeMillis() - progress
            // After more than 100 downloaded tiles and more than 60 s, the text becomes a
            // formatted duration. For example, 150 tiles after 90 s shows a duration, while 150
            // tiles after 30 s shows the done, skipped and failed counts.
            val progressMsg = if (doneCount > 100 && duration > 1000 * 60) {
                UnitFormatter.formatDuration(duration, progressCounter).formatUnit(appContext)
            } else {
                if (state == TaskState.AwaitingTermination) {
                    appContext.getString(AppResources2.waiting_for_task_termination)
                } else {
                    TextHelper.fromHtml3(
                        appContext.getString(
                            ResourceIds2.cache_map_progress_info, //
                            doneCount, //
                            skippedCount, //
                            processedCount
                        )
                    )
                }
            }

            val tilesTotal = doneCount + skippedCount
            // Bytes per second, with the elapsed time clamped to at least 1 s. For example, 500000
            // bytes after 0.4 s gives 500000, not 1250000.
            speed = bytesTotal / Math.max(1.0, (System.currentTimeMillis() - progress) / 1000.0)

            // Failed tiles are left out of the reported count, because tilesTotal only adds done
            // and skipped tiles.
            taskService.reportProgress(this, tilesTotal, progressMsg)
            lastProgressUpdate = currentTime
        }
    }

    /**
     * Stores the current status message, zoom range and all counters in the bulk download record.
     */
    private fun passToManager(blkMan: BulkDownloadManager) {
        blkMan.updateDownload(
            appContext,
            bulkDownloadId,
            statusMessage,
            baseMapLayer,
            fromZoom,
            toZoom,
            totalCount,
            doneCount,
            skippedCount,
            processedCount,
            bytesTotal
        )
    }

    /**
     * Synchronized because several pool threads call this at the same time and share the counters
     * and pendingFutures.
     */
    @Synchronized
    override fun onTileFailed(tile: TileDescriptor) {
        // Removing the finished future keeps cancel2 from cancelling a tile that has already been
        // handled.
        pendingFutures.remove(tile)
        processedCount = processedCount + 1
        listener?.onTileSkipped(tile.tileX, tile.tileY, tile.zoom)
        updateProgress()
    }

    @Synchronized
    override fun onTileDownloaded(tile: TileDescriptor, sizeBytes: Int, dirsCreated: Int) {
        pendingFutures.remove(tile)
        doneCount++
        val isTileDB = tile.layer.database != null

        // Database tiles count their exact size. Cached files count the estimate from
        // alignToBlock, which uses the file system block size.
        bytesTotal += if (isTileDB) sizeBytes.toLong() else sizeEstimator.alignToBlock(cacheSizeLimit, sizeBytes.toLong())

        var fileName: String? = null
        // Only file-backed tiles whose file exists are reported with a path; database tiles are
        // reported with a null file name.
        val file = if (!isTileDB) tile.resolveCacheFile(cacheDir) else null
        if (isTileDB || file != null && file.exists()) {
            if (!isTileDB) {
                fileName = file!!.absolutePath
            }
        }
        listener?.onTileSaved(tile.tileX, tile.tileY, tile.zoom, fileName)
        updateProgress()
    }

    /**
     * Cancels the task and all downloads that are still pending.
     */
    @Synchronized
    override fun cancel2() {
        // The flag is set first, so the iterator's isCancelled check and onTile stop feeding new
        // tiles while the pending futures are cancelled.
        setCancelled(true)
        state = TaskState.AwaitingTermination
        taskService.reportProgress(
            this,
            doneCount + skippedCount,
            appContext.getString(AppResources2.waiting_for_task_termination)
        )

        // cancel(true) interrupts downloads that are already running. Clearing the map leaves
        // nothing for later callbacks to cancel.
        synchronized(pendingFutures) {
            pendingFutures.values.forEach { pf -> pf.cancel(true) }
            pendingFutures.clear()
        }
        super.cancel2()
    }

    override fun onCheckPassed() {}

    /**
     * Both disk callbacks set the low-disk message and the cancelled flag. The iteration then
     * stops on its next cancellation check.
     */
    override fun onDiskFull() {
        statusMessage = appContext.getString(ResourceIds2.cancelled_low_disk_space)
        setCancelled(true)
    }

    override fun onLowDiskSpace() {
        statusMessage = appContext.getString(ResourceIds2.cancelled_low_disk_space)
        setCancelled(true)
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIds2.cache_tile_bbox) + " " + baseMapLayer.getDescription(ctx)
    }

    /**
     * Assigned in the init block below. run acquires it before iterating and releases it in its
     * finally block.
     */
    private val wakeLock: TaskWakeLock?

    /**
     * Initialize cache map BBox long running task and set notification pending intent for intent [CachedMapsListActivity]
     */
    init {
        val i = Intent(appContext, CachedMapsListActivity::class.java)
        // The notification intent opens CachedMapsListActivity. FLAG_ONE_SHOT lets it be used only
        // once, and withImmutableFlag adds the immutable flag where the device needs it.
        pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            i,
            DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
        )
        wakeLock = TaskWakeLock(activity, this)
    }

    /**
     * When it is non-null, tiles are rendered with TileRenderTask instead of downloaded, and
     * threadCount becomes 1.
     */
    private var tileSaver: TileSaver? = baseMapLayer.createTileSaver(activity)

    init {
        threadCount = if (tileSaver != null) {
            1
        } else {
            5
        }
    }

    /**
     * The actual work of the [Runnable].
     */
    override fun run() {
        try {
            wakeLock?.acquire()

            state = TaskState.Running

            val it = TileIterator(TileIterator.TileOrder.RADIAL, this.baseMapLayer.projection?.cloneProjection())

            //count the tiles to make progress tracking possible
            val tileCount = it.countTiles(bbox, fromZoom, toZoom, baseMapLayer.tileSizeOverride)
            // Each position is handled for both layers when there is a parent layer, so the count
            // doubles. For example, 340 tiles give a totalCount of 680.
            totalCount = if (baseMapLayer.parentLayer != null) tileCount * 2 else tileCount

            taskService.startProgress(this, totalCount)
            progress = System.currentTimeMillis()

            // onDone overwrites this after every pass, so the initial value only matters if a pass
            // never reaches onDone.
            var restart = isRestartOnFailures
            var runs: Int = 0
            do {
                // A new pool is made for every pass, because onDone shuts down the pool of the
                // previous pass.
                executor = createNewThreadPoolExecutor(threadCount, 60)

                // Counters restart for each pass. Tiles saved in an earlier pass now fail
                // shouldDownload, so they are counted as skipped.
                doneCount = 0
                skippedCount = 0
                processedCount = 0
                bytesTotal = 0

                it.iterate(bbox, fromZoom, toZoom, object : TileIterator.Callback {
                    /**
                     * Stores the tile range of the current zoom level and passes it to the listener.
                     */
                    override fun onRange(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {
                        tileRange = TileRange(zoom, minX, maxX, minY, maxY)
                        // The listener receives the bounds in the order minX, minY, maxX, maxY,
                        // which differs from the order onRange gets them in.
                        listener?.onLevelRange(zoom, minX, minY, maxX, maxY)
                    }

                    override fun isCancelled(): Boolean {
                        return this@CacheMapBBoxLongRunningTask.isCancelled2()
                    }

                    /**
                     * Called for every tile within the bounding box.
                     */
                    override fun onTile(tileX: Long, tileY: Long, zoom: Int) {
                        AppLog.logDebug("nextTile")
                        if (isCancelled2()) return

                        handleTile(baseMapLayer, tileX, tileY, zoom)

                        val parent = baseMapLayer.parentLayer
                        // The parent layer is handled with the same x, y and zoom as the base
                        // layer.
                        parent?.let { handleTile(it, tileX, tileY, zoom) }
                    }

                    /**
                     * Submits the tile for download or, if it needs none, counts it as skipped.
                     */
                    private fun handleTile(layer: TiledMapLayer, tileX: Long, tileY: Long, zoom: Int) {
                        // A tile without a file name is neither counted nor reported, so done plus
                        // skipped can stay below totalCount.
                        val fileName = layer.getTileFileNameFor(tileX, tileY, zoom) ?: return
                        val isTileDB = layer.database != null
                        val file = if (!isTileDB) File(cacheDir, fileName) else null
                        if (shouldDownload(this@CacheMapBBoxLongRunningTask, layer, tileX, tileY, zoom, isTileDB, file)) {
                            val tile = TileDescriptor(layer, tileX, tileY, zoom)

                            // The work object is a TileRenderTask when a saver exists and a
                            // TileDownloader otherwise. Either way, this task is the listener that
                            // receives the tile's result.
                            val tileTask = tileSaver?.let { tileSaver ->
                                TileRenderTask(tile, cacheDir, tileSaver, this@CacheMapBBoxLongRunningTask)
                            } ?: TileDownloader(tile, cacheDir, this@CacheMapBBoxLongRunningTask)
                            try {
                                executor?.let { executor ->
                                    executor.submit(tileTask)?.let { future ->
                                        // a download this thread ran itself (CallerRunsPolicy) is done: cancel2 must not interrupt this thread
                                        synchronized(this@CacheMapBBoxLongRunningTask) { if (!future.isDone) pendingFutures[tile] = future }
                                    }
                                }
                                // Reported once the tile has been submitted, not when its download
                                // finishes.
                                listener?.onProgress(tileX, tileY, zoom)
                            } catch (e: Exception) {
                                AppLog.logError(e)
                            } catch (e: OutOfMemoryError) {
                                AppLog.logError(e)
                                // After an OutOfMemoryError the tile is dropped, without counting
                                // or reporting it, and iteration goes on.
                                System.gc()
                            }
                        } else {
                            skippedCount++

                            var fileName: String? = null
                            if (file != null) {
                                val size = file.length()
                                // Locked because pool threads add to bytesTotal at the same time.
                                synchronized(this@CacheMapBBoxLongRunningTask) { bytesTotal += sizeEstimator.alignToBlock(cacheSizeLimit, size) }
                                fileName = file.absolutePath
                            }

                            listener?.onTileSaved(tileX, tileY, zoom, fileName)
                        }
                    }

                    /**
                     * @return true if it should be downloaded, false otherwise.
                     */
                    private fun shouldDownload(
                        task: CacheMapBBoxLongRunningTask,
                        layer: TiledMapLayer,
                        tileX: Long,
                        tileY: Long,
                        zoom: Int,
                        isTileDB: Boolean,
                        file: File?
                    ): Boolean {
                        // Tiles the estimator does not support are never downloaded; handleTile
                        // counts them as skipped.
                        if(!task.sizeEstimator.supportsBlock(layer, tileX, tileY, zoom)){
                            return false
                        }
                        if (task.overwriteExisting) {
                            return true
                        }
                        // The database lookup comes before the file check. A file layer downloads
                        // the tile when its file is missing.
                        if (isTileDB) {
                            val db = layer.database
                            if (db != null) {
                                return !task.tileDbChecker.hasTile(db, tileX, tileY, zoom)
                            }
                        }
                        return file == null || !file.exists()
                    }

                    override fun onDone() {
                        runs++

                        var failureMsg: String? = null
                        // The pool must finish before the counters are compared, so the loop waits
                        // in 60-second steps for as long as needed.
                        executor?.let { executor ->
                            executor.shutdown()
                            while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                                AppLog.logDebug("awaiting termination...")
                            }
                        }

                        // For example, with totalCount 680, 600 done and 70 skipped tiles, doneAll
                        // is false. Another pass follows if the task is not cancelled and runs is
                        // below maxRetries.
                        val doneAll = totalCount <= doneCount + skippedCount
                        restart = if (!isCancelled2() && !doneAll && runs < maxRetries) {
                            // Restarting the clock keeps the speed and duration of the next pass
                            // from counting earlier passes.
                            progress = System.currentTimeMillis()
                            taskService.reportProgress(
                                this@CacheMapBBoxLongRunningTask,
                                doneCount + skippedCount,
                                appContext.getString(AppResources2.task_save_map_tiles_message)
                            )
                            true
                        } else {
                            false
                        }

                        // Returning here leaves restart true, so the do-while loop in run starts
                        // another pass.
                        if (restart) return

                        state = TaskState.Finished

                        val man = BulkDownloadManager.getInstance(appContext)
                        statusMessage = if (isCancelled2()) appContext.getString(ResourceIds2.task_cancelled_msg) else failureMsg

                        if (isCancelled2()) {
                            // A cancelled download with fewer than 100 done plus skipped tiles is
                            // deleted. Otherwise the partial result is kept through passToManager.
                            if (doneCount + skippedCount < 100) {
                                man.deleteDownload(bulkDownloadId)
                            } else {
                                passToManager(man)
                            }
                        } else passToManager(man)
                        reportStatus()
                    }
                })
            } while (restart)
        } finally {
            // Runs even when an exception occurs. Setting Idle here replaces the Finished state
            // that onDone set.
            wakeLock?.release()
            state = TaskState.Idle
        }
    }

    /**
     * Sets the counters, the progress timer and the speed back to zero, and clears the cancelled
     * flag.
     */
    override fun cleanup() {
        totalCount = 0
        doneCount = 0
        skippedCount = 0
        processedCount = 0
        lastProgressUpdate = 0
        speed = 0.0
        setCancelled(false)
    }
}
