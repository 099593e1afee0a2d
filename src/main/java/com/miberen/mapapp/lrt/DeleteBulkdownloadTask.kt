package com.miberen.mapapp.lrt

import android.app.Activity
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.manager.BulkDownloadManager
import java.io.File

/**
 * Deletes a downloaded region: its tile files, the directories left empty and its entry in the
 * [BulkDownloadManager].
 *
 * @param activity The activity the task belongs to
 * @param blkInfo The cached map to delete
 * @param intersectingIDs The ids of the intersecting cached maps whose info gets updated afterwards
 *
 * @see BulkDownloadManager
 */
class DeleteBulkdownloadTask(
    activity: Activity,
    private val blkInfo: BulkDownloadManager.CachedMapInfo,
    intersectingIDs: LongArray?
) : CompoundTask(
    activity,
    DeleteBulkdownloadTask::class.java.name,
    activity.getString(ResourceIds2.task_delete_bulk_files),
    DeleteBulkdownloadTileFilesTask(activity, blkInfo, true),
    DeleteEmptyDirsTask(activity, File(blkInfo.cachePath), true)
) {

    companion object

    private val bulkDownloadManager: BulkDownloadManager

    /**
     * Set a new LRT to be run after all others
     */
    init {

        if (intersectingIDs != null && intersectingIDs.isNotEmpty()) {

            addTask(UpdateCachedMapInfoTask(activity, *intersectingIDs))
        }

        this.bulkDownloadManager = BulkDownloadManager.getInstance(activity)
    }

    /**
     * Run all chained tasks, then the following:
     *
     * - delete the bounding box metadata from the regions table (unless cancelled)
     */
    override fun cleanup() {}

    override fun run() {
        super.run()
        if (!isCancelled2()) bulkDownloadManager.deleteDownload(blkInfo.id)
    }
}
