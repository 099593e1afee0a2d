/*
 * Downloads or renders the map tiles that cover a track or route over a range of zoom levels and
 * records the totals with the bulk download manager. Construction loads the points and name,
 * builds a tile grid and picks a tile saver; run() then walks each zoom level, queues every tile
 * that is not yet present on a thread pool, and waits for the pool to drain. Worker threads report
 * back through onTileDownloaded and onTileFailed, which update the shared counters under the
 * object lock. When retries are enabled, an unfinished pass is repeated, and tiles already stored
 * are skipped.
 */
package com.miberen.mapapp.lrt

import app.tilegrid.TileGrid
import app.model.ItemType as TrackOrRouteType
import android.app.Activity
import android.content.Context
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.map.tile.WebMercatorProjection
import app.route.LongPoint
import app.util.AppLog
import app.util.FileUtils2
import com.miberen.mapapp.R.string as StringRes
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
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Implementation to download the tiles along the track or route.
 * Without a tile saver 5 download threads are used, otherwise 1 render thread.
 */
class CacheMapAlongTrackOrRouteLongRunningTask2(
    activity: Activity,
    private val type: TrackOrRouteType,
    private val mapLayer: TiledMapLayer,
    override val fromZoom: Int,
    override val toZoom: Int,
    private val baseScale: Float,
    trackOrRouteId: Long,
    override val bulkDownloadId: Long,
    private val neighborTiles: Int
) : AbstractCacheMapLongRunningTask(
    activity, "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2"
), TileDownloader.TileDownloadListener {

    companion object {
        /**
         * Returns false for any tile the layer's block check rejects. Otherwise it returns true
         * when forced; for a layer with a database, when the index lacks the tile; and for
         * file-backed layers, when there is no file or it does not exist.
         */
        private fun needsDownload(
            task: CacheMapAlongTrackOrRouteLongRunningTask2,
            mapLayer: TiledMapLayer,
            tileX: Long,
            tileY: Long,
            zoomLevel: Int,
            asCachedRegion: Boolean,
            file: File?
        ): Boolean {
            return if (task.tileUtils.supportsBlock(
                    mapLayer,
                    tileX,
                    tileY,
                    zoomLevel
                )
            ) {
                task.forceDownload || when {
                    asCachedRegion && mapLayer.database != null -> !task.tileIndex.hasTile(
                        mapLayer.database!!,
                        tileX,
                        tileY,
                        zoomLevel
                    )
                    else -> file == null || !file.exists()
                }
            } else false
        }
    }

    /**
     * Cache root shared by the downloaders, the renderers and the size accounting of skipped
     * tiles.
     */
    private val tileDir = AppHelper.getBaseCacheDir(appContext)

    private val tileUtils = MapTileUtils()
    private val tileIndex = MbTilesRepository()

    init {
        // Any item type other than Track or Route fails at construction.
        if (type != TrackOrRouteType.Track && type != TrackOrRouteType.Route) {
            throw IllegalArgumentException("unsupported type!")
        }
    }

    private val context = activity.applicationContext

    /**
     * Used to round byte counts up to whole blocks, so totals reflect the space a file takes on
     * disk.
     */
    private val tileDirBlockSize = FileUtils2.getBlockSize(tileDir)

    private val points = MapTileUtils.loadPoints(context, type, trackOrRouteId)

    init {
        // Property initializers run in declaration order, so this check happens before the tile
        // grid is built from the points.
        if (points == null || points.size < 2) {
            throw IllegalStateException("no points for the given track/route!")
        }
    }

    private var name: String? = null

    /**
     * Stays null if the track or route record is not found.
     */
    init {
        when (type) {
            TrackOrRouteType.Track -> {
                val trkInfo = TrackDatabase.getInstance(context).getTrackInfo(trackOrRouteId)
                name = trkInfo?.getName()
            }
            TrackOrRouteType.Route -> {
                val routeInfo = RouteDatabase.getOrCreate(context).getRoute(trackOrRouteId)
                name = routeInfo?.getName()
            }
        }
    }

    /**
     * Falls back to Web Mercator when the layer has no projection of its own.
     */
    private val tileGrid: TileGrid = TileGrid(
        points,
        mapLayer.tileSizeOverride,
        mapLayer.projection ?: WebMercatorProjection()
    )

    /**
     * a tile saver (if available)
     */
    private var tileSaver: TileSaver? = mapLayer.createTileSaver(activity)

    /**
     * how many threads the executor uses to process the tiles
     */
    private val threadCount = if (tileSaver == null) 5 else 1

    /**
     * When true, every supported tile is queued even if it already exists.
     */
    private var forceDownload = false

    /**
     * Replaced on every pass, because a pool cannot be reused once it has been shut down.
     */
    private var executor: ExecutorService? = null

    override var totalCount = 0L

    /**
     * Incremented only by onTileDownloaded.
     */
    override var doneCount = 0L

    /**
     * Incremented only by onTileFailed, so it counts failed tiles.
     */
    override var processedCount = 0L

    /**
     * Tiles that were already present and were not queued.
     */
    override var skippedCount = 0L

    override var bytesTotal = 0L

    override var speed = 0.toDouble()

    private fun downloadTile(
        lyr: TiledMapLayer,
        tileX: Long,
        tileY: Long,
        zoomLevel: Int
    ) {
        // Tiles without a file name are dropped and are not counted in any counter.
        val tileFileName = lyr.getTileFileNameFor(tileX, tileY, zoomLevel)

        if (tileFileName != null) {
            val isPartOfCachedRegion = lyr.database != null

            // Layers with a database keep tiles in an index rather than in files, so their
            // existence check goes through needsDownload's index branch.
            val file = if (isPartOfCachedRegion) null else File(tileDir, tileFileName)
            val needsDownload = needsDownload(
                this, lyr, tileX, tileY,
                zoomLevel, isPartOfCachedRegion, file
            )

            if (needsDownload) {
                val tile = TileDescriptor(lyr, tileX, tileY, zoomLevel)
                val dl: TileDownloader

                if (tileSaver != null) {
                    dl = TileRenderTask(tile, tileDir, tileSaver!!, this)
                } else {
                    AppLog.log("Downloading tile $tile")
                    dl = TileDownloader(tile, tileDir, this)
                }

                // Read once into a local because the field is mutable; with no executor the job is
                // not run.
                val currentExecutor = this.executor
                currentExecutor?.execute(dl)
            } else {
                // For file-backed tiles the existing file's block-rounded size is still added.
                // This is locked because worker callbacks also add to bytesTotal.
                skippedCount++
                if (file != null) {
                    val length = file.length()
                    synchronized(this) { bytesTotal += tileUtils.alignToBlock(tileDirBlockSize, length) }
                }
            }
        }
    }

    /**
     * report the progress
     */
    private fun reportProgress() {
        // The progress text shows done, skipped and failed counts; only doneCount drives the
        // progress value.
        val msg = appContext.getString(ResourceIds2.cacheMapProgress, doneCount, skippedCount, processedCount)

        val htmlMsg = TextHelper.fromHtml3(msg)
        taskService.reportProgress(this, doneCount, htmlMsg)
        AppLog.log("reportProgress: $doneCount")
    }

    override fun getDescription(ctx: Context): String {
        val sb = StringBuilder()
        sb.append(ctx.getString(ResourceIds2.cacheMap))
        sb.append(" (")
        when (type) {
            TrackOrRouteType.Track -> sb.append(ctx.getString(StringRes.track))
            TrackOrRouteType.Route -> sb.append(ctx.getString(StringRes.route))
        }
        sb.append(")")
        return sb.toString()
    }

    override fun run() {
        val retryOnFails = this.isRestartOnFailures
        // Counted once before any pass, so the total stays fixed across restarts.
        totalCount = tileGrid.countTiles(fromZoom, toZoom, neighborTiles)
        taskService.startProgress(this, totalCount)

        try {
            state = TaskState.Running

            var restart = false
            var restartCnt = 0

            do {
                restart = false
                executor = createNewThreadPoolExecutor(threadCount)
                // reset the counters
                doneCount = 0L
                skippedCount = 0L
                processedCount = 0L

                /* Note: each pass runs over all zoom levels from the lowest to the highest;
                    on a restart the tiles that already exist are skipped.
                */
                for (level in fromZoom..toZoom) {
                    // check for cancellation before each level as well
                    if (isCancelled2()) {
                        break
                    }
                    // The NW and SE corners of the track bounds, converted to tile indices at this
                    // level, give the rectangle passed to the listener; the tiles actually fetched
                    // come from tileCoordsFor.
                    val trackBounds = tileGrid.bounds

                    val tileZeroZeroLeftTop = tileGrid.projection.lonLatToTileIndex(
                        trackBounds.getWest(), trackBounds.getNorth(), level, tileGrid.tileSize, LongPoint()
                    )

                    val minX = tileZeroZeroLeftTop.x
                    val minY = tileZeroZeroLeftTop.y

                    val tileZeroZeroBottomRight = tileGrid.projection.lonLatToTileIndex(
                        trackBounds.getEast(), trackBounds.getSouth(), level, tileGrid.tileSize, LongPoint()
                    )

                    val maxX = tileZeroZeroBottomRight.x
                    val maxY = tileZeroZeroBottomRight.y
                    tileRange = TileRange(level, minX, maxX, minY, maxY)

                    listener?.onLevelRange(level, minX, minY, maxX, maxY)

                    // the tiles of this level along the track/route
                    val tiles = tileGrid.tileCoordsFor(level, neighborTiles)
                    for (coord in tiles) {
                        if (isCancelled2()) {
                            break
                        }

                        downloadTile(mapLayer, coord.tileX, coord.tileY, coord.zoom)
                    }
                }

                // clean up after this pass
                executor?.let { exec ->
                    // finish all download tasks of this pass
                    exec.shutdown()

                    // Blocks until every queued job of this pass has run, logging every 25 seconds
                    // while it waits.
                    while (!exec.awaitTermination(25L, TimeUnit.SECONDS)) {
                        AppLog.log("await termination...")
                    }
                }

                // Failed tiles add to neither term. Example: total 100, done 90, skipped 5 and 5
                // failed gives 95 < 100, so the pass counts as unfinished.
                val isFinished = totalCount <= doneCount + skippedCount

                // now, after this pass, do the check if we should restart
                if (retryOnFails && !isCancelled2() && !isFinished && restartCnt < maxRetries) {
                    restart = true
                    restartCnt++
                    executor = createNewThreadPoolExecutor(threadCount)
                    // Restarts the speed clock, so onTileDownloaded measures from this point.
                    progress = System.currentTimeMillis()
                    // Progress resumes at the number of tiles already accounted for, and the
                    // restart message is shown.
                    val msg = doneCount + skippedCount
                    taskService.reportProgress(this, msg, appContext.getString(StringRes.restarting))
                }
            } while (restart)

            // A cancelled run is stored with a cancellation message; a normal run passes null.
            BulkDownloadManager.getInstance(appContext).updateDownload(
                appContext,
                bulkDownloadId,
                if (isCancelled2()) appContext.getString(ResourceIds2.cacheMapCancelled) else null,
                mapLayer,
                fromZoom,
                toZoom,
                totalCount,
                doneCount,
                skippedCount,
                processedCount,
                bytesTotal
            )

            state = TaskState.Finished
            reportStatus()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
    }

    /**
     * Resets the counters and the cancellation flag so the task can run again; bytesTotal is not
     * touched.
     */
    override fun cleanup() {
        totalCount = 0L
        doneCount = 0L
        skippedCount = 0L
        processedCount = 0L
        speed = 0.0
        setCancelled(false)
    }

    /**
     * Synchronized because pool threads call it concurrently.
     */
    @Synchronized
    override fun onTileFailed(tile: TileDescriptor) {
        processedCount++
        reportProgress()
        listener?.onTileSkipped(tile.tileX, tile.tileY, tile.zoom)
    }

    @Synchronized
    override fun onTileDownloaded(tile: TileDescriptor, sizeBytes: Int, dirsCreated: Int) {
        doneCount++

        val isUnknownLength = mapLayer.database != null

        bytesTotal += if (isUnknownLength) sizeBytes.toLong() else tileUtils.alignToBlock(
            tileDirBlockSize,
            sizeBytes.toLong()
        )
        val elapsedTime = System.currentTimeMillis() - progress

        // Speed is in bytes per second, with the elapsed time floored at one second. Example:
        // 2,000,000 bytes after 500 ms gives 2,000,000; after 4,000 ms it gives 500,000.
        // bytesTotal also includes the sizes of skipped tiles.
        speed = bytesTotal / max(1.0, elapsedTime / 1000.0)

        reportProgress()

        val tileFile = if (isUnknownLength) null else tile.resolveCacheFile(tileDir)
        // The listener gets null for database layers or when the expected cache file is missing.
        val filePath = if (tileFile?.exists() == true) tileFile.absolutePath else null

        listener?.onTileSaved(tile.tileX, tile.tileY, tile.zoom, filePath)
    }
}
