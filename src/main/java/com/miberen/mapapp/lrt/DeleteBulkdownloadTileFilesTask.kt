/*
 * Deletes the cached tile files of one bulk download area. A TileIterator walks every tile in the
 * bounding box and zoom range, and the task removes each tile file that exists. The iterator
 * callbacks turn deleted counts into percent progress, and onDone finishes the task. As a sub task
 * it skips tile counting, progress and the finish notice, and only updates its state.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.TileIterator
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.manager.BulkDownloadManager
import java.io.File

/**
 * Task for deleting the tile files for a given bulkdownload set.
 */
class DeleteBulkdownloadTileFilesTask(
    activity: Activity, private val blkInfo: BulkDownloadManager.CachedMapInfo,
    private val isSubTask: Boolean
) : LongRunningTask(activity) {


    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIds2.deletingFormat, "…")
    }

    override fun cleanup() {
    }

    private var deletedCount = 0L

    /**
     * Starts at 0, so the first report is sent when the percentage reaches 1.
     */
    private var lastPercent = 0

    override fun run() {
        // Without a bounding box, run returns at once and the state stays unchanged.
        val box = blkInfo.bbox ?: return
        state = TaskState.Running

        val ti = TileIterator()
        // Sub tasks use 1 instead of counting tiles, because the total only feeds progress and sub
        // tasks never report it.
        val total = if (isSubTask) 1L else ti.countTiles(box, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize)
        if (!isSubTask)
            taskService.startProgress(this, 100)

        ti.iterate(box, blkInfo.fromZoom, blkInfo.toZoom, object : TileIterator.Callback {
            override fun onRange(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {
            }

            override fun onTile(x: Long, y: Long, zoom: Int) {
                val sb = StringBuilder(blkInfo.cachePath!!)
                if (!blkInfo.cachePath!!.endsWith("/")) {
                    sb.append("/")
                }
                // Example: tile x 2200, y 1343 at zoom 12 gives cachePath/12/2200/1343, followed
                // by the extension and any suffix.
                sb.append("$zoom/$x/$y")
                sb.append(blkInfo.fileExt)
                if (blkInfo.fileSuffix != null) {
                    sb.append(blkInfo.fileSuffix)
                }

                val path = sb.toString()
                val f = File(path)
                if (f.exists()) {
                    f.delete()
                    deletedCount++

                    if (!isSubTask) {
                        // Tiles that are missing are not counted, so with 370 of 1000 tiles
                        // deleted this is 37, and the value can stay below 100.
                        val percent = (deletedCount * 100 / total).toInt()
                        if (percent != lastPercent) {
                            val msg = appContext.getString(ResourceIds2.deletingFormat, "$deletedCount / $total")
                            taskService.reportProgress(this@DeleteBulkdownloadTileFilesTask, percent.toLong(), msg)
                            lastPercent = percent
                        }
                    }
                }
            }

            override fun onDone() {
                if (!isSubTask) {
                    taskService.finishTaskWithResource(this@DeleteBulkdownloadTileFilesTask, ResourceIds2.done, true)
                }
                state = TaskState.Finished
            }

            override fun isCancelled(): Boolean {
                return isCancelled2()
            }
        })
    }
}
