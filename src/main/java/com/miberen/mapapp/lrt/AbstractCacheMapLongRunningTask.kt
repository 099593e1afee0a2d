/*
 * Shared base for tile-caching tasks. It declares the counters a subclass keeps, builds the
 * bounded executors downloads run on, estimates time remaining from those counters, and reports
 * the final outcome to the task service. The retry limit comes from a preference read once at
 * construction.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ResourceIds2
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Base for the 'Cache Map' tasks, which download and save the map tiles of a zoom range.
 * Failed runs may be restarted up to 3 times, if enabled in the preferences.
 */
abstract class AbstractCacheMapLongRunningTask(
    startingActivity: Activity,
    id: String
) : LongRunningTask(startingActivity, id) {

    /**
     * Callbacks for observers of tile work; level ranges arrive as left, top, right, bottom tile
     * indices.
     */
    interface TaskListener {
        fun onTileSaved(tileX: Long, tileY: Long, zoomLevel: Int, filePath: String?)
        fun onLevelRange(level: Int, left: Long, top: Long, right: Long, bottom: Long)
        fun onProgress(tileX: Long, tileY: Long, zoomLevel: Int)
        fun onTileSkipped(tileX: Long, tileY: Long, zoomLevel: Int)
    }

    class TileRange(
        val zoom: Int,
        val minX: Long,
        val maxX: Long,
        val minY: Long,
        val maxY: Long
    )

    abstract val totalCount: Long
    abstract val doneCount: Long
    abstract val fromZoom: Int
    abstract val toZoom: Int
    abstract val processedCount: Long
    abstract val skippedCount: Long
    abstract val speed: Double
    abstract val bytesTotal: Long
    abstract val bulkDownloadId: Long

    private val unsetValue = -1L

    open var tileRange: TileRange? = null

    open var listener: TaskListener? = null

    protected val isRestartOnFailures = PreferenceManager.getDefaultSharedPreferences(startingActivity.applicationContext)
            .getBoolean("cb_cachemap_restart_on_failures", true)

    /**
     * With restarts enabled (the default when the preference is unset), a run allows three extra
     * passes; otherwise it allows none.
     */
    protected val maxRetries = if (isRestartOnFailures) 3 else 0

    protected fun createNewThreadPoolExecutor(
        poolSize: Int,
        keepAliveTimeS: Long = 60L
    ): ExecutorService {
        // The work queue holds at most poolSize waiting tasks. Once all threads are busy and the
        // queue is full, CallerRunsPolicy runs the next task on the submitting thread, which slows
        // submission instead of rejecting work. Example: with poolSize 5, five tasks run, five
        // wait, and the eleventh runs on the caller.
        val blockingQueue: BlockingQueue<Runnable> = ArrayBlockingQueue(poolSize)
        val pool = ThreadPoolExecutor(
            poolSize,
            poolSize,
            keepAliveTimeS,
            TimeUnit.SECONDS,
            blockingQueue,
            ThreadPoolExecutor.CallerRunsPolicy()
        )
        return pool
    }

    /**
     * @return calculates the number of millis until the task will be done; -1 if not yet possible to calculate.
     */
    fun getEtaMillis(): Long {
        // Treats progress as the start timestamp and averages elapsed time over finished tiles,
        // using integer division. Example: 10 tiles done 5,000 ms after the start gives 500 ms
        // each; with 100 tiles in total, 90 remain, so the estimate is 45,000 ms.
        if (doneCount > 0 && progress > 0) {
            val now = System.currentTimeMillis()
            val diff = now - progress
            val avg = diff / doneCount
            val countLeft = totalCount - doneCount
            return countLeft * avg
        }
        return unsetValue
    }

    protected fun reportStatus() {
        // Skipped tiles count toward completion but failed ones do not. Cancellation outranks both
        // when the message is chosen, and the finished flag is passed along in every case.
        val isFinished = totalCount <= doneCount + skippedCount
        val finishedMsgId = if (isCancelled2()) {
            ResourceIds2.cacheMapCancelled
        } else {
            if (isFinished) ResourceIds2.cacheMapFinished else ResourceIds2.cacheMapIncomplete
        }
        taskService.finishTaskWithResource(this, finishedMsgId, isFinished)
    }
}
