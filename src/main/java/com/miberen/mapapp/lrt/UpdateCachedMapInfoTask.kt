/*
 * A long-running task that re-scans the tiles of bulk-downloaded map areas on disk and rewrites
 * their cached statistics. For each id it fetches the download record and its tile layer, then
 * counts the tiles in the record's bounding box and zoom range. TileIterator then visits each tile
 * and checks whether its file exists under the base cache directory, adding the block-rounded
 * sizes of existing files. When the walk finishes, the record is updated with the new counts, or
 * deleted if no tile file was found.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import android.os.StatFs

import app.util.AppLog
import app.util.TileIterator

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.BulkDownloadManager

import java.io.File

/**
 * Task to update the cached info of bulk downloaded maps.
 *
 * @param activity Activity starting the task.
 * @param blkIds The cache info IDs.
 */
class UpdateCachedMapInfoTask(activity: Activity, vararg blkIds: Long) :
    LongRunningTask(activity) {

    /**
     * Holds the application context, so the task keeps no reference to the activity.
     */
    private val context: Context = activity.applicationContext

    private val blkIds: LongArray
    private val downloadManager: BulkDownloadManager

    init {
        this.blkIds = blkIds
        downloadManager = BulkDownloadManager.getInstance(context)
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIds2.update_cached_map_info)
    }

    override fun cleanup() {}

    override fun run() {
        val baseCacheDir = AppHelper.getBaseCacheDir(context)
        // The block size of the filesystem holding the cache. File sizes are rounded up to it, so
        // the total reflects space taken on disk.
        val fs = StatFs(baseCacheDir.absolutePath)
        val blkSize = fs.blockSize

        for (blkId in blkIds) {
            val blkInfo = downloadManager.getDownload(blkId)
            // If the record or its layer is missing, that id is skipped and the loop goes on to
            // the next one.
            if (blkInfo == null) {
                AppLog.logDebug("blkInfo is null!")
                continue
            }
            val tcInfo: TiledMapLayer? = downloadManager.getLayerFor(context, blkInfo)
            if (tcInfo == null) {
                AppLog.logDebug("tcInfo is null!")
                continue
            }

            val iterator = TileIterator()
            val bbox = blkInfo.bbox!!
            val ts = blkInfo.tileSize
            // The expected number of tiles, stored in the update alongside the existing and
            // missing counts.
            val totalTiles =
                iterator.countTiles(bbox, blkInfo.fromZoom, blkInfo.toZoom, ts)

            iterator.iterate(
                blkInfo.bbox!!,
                blkInfo.fromZoom,
                blkInfo.toZoom,
                object : TileIterator.Callback {
                    // A new callback object is made for each id, so these counters start at zero
                    // for each download.
                    var existingCount = 0
                    var missingCount = 0
                    var totalBytes = 0L

                    // Lets TileIterator check the task's cancellation state during the walk.
                    override fun isCancelled(): Boolean = this@UpdateCachedMapInfoTask.isCancelled2()

                    override fun onTile(x: Long, y: Long, z: Int) {
                        val fileName = tcInfo.getTileFileNameFor(x, y, z)
                        val file = File(baseCacheDir, fileName)
                        if (file.exists()) {
                            existingCount++
                            val fileSize = file.length()
                            // adjust the filesize by rounding to blocksize
                            val roundedSize = ((fileSize / blkSize).toInt() + 1) * blkSize
                            // With blkSize 4096, a 100-byte file counts as 4096 bytes and a
                            // 4096-byte file counts as 8192.
                            totalBytes += roundedSize
                        } else {
                            missingCount++
                        }
                    }

                    override fun onRange(
                        zoom: Int,
                        xMin: Long,
                        xMax: Long,
                        yMin: Long,
                        yMax: Long
                    ) {
                    }

                    // If at least one tile file exists, the record is updated with totalTiles, the
                    // existing and missing counts, and the byte sum. Otherwise the record is
                    // deleted.
                    override fun onDone() {
                        if (existingCount > 0) {
                            downloadManager.updateDownload(
                                context,
                                blkInfo.id,
                                "",
                                tcInfo,
                                blkInfo.fromZoom,
                                blkInfo.toZoom,
                                totalTiles,
                                0L,
                                existingCount.toLong(),
                                missingCount.toLong(),
                                totalBytes
                            )
                        } else {
                            downloadManager.deleteDownload(blkInfo.id)
                        }
                    }
                })
        }
    }

}
