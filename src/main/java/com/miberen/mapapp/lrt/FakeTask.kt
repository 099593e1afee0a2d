/*
 * Simulates a long task for testing. It sleeps in steps and reports progress until it reaches the
 * overall amount or the task is cancelled. It then finishes with an ok or cancel result. Its
 * pending intent opens CachedMapsListActivity.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.util.DeviceUtils
import com.miberen.mapapp.CachedMapsListActivity

/**
 * A task for testing purposes that only sleeps and reports progress.
 */
class FakeTask(
    startingActivity: Activity,
    private val overall: Int = 50000,
    private val inc: Int = 1000,
    private val sleep: Int = 1000
) : LongRunningTask(startingActivity, "com.miberen.mapapp.lrt.FakeTask") {

    init {
        val appContext = startingActivity.applicationContext
        // A one-shot intent, made immutable through DeviceUtils.withImmutableFlag.
        pendingIntent = PendingIntent.getActivity(
            appContext, 0, Intent(appContext, CachedMapsListActivity::class.java),
            DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
        )
    }

    override fun getDescription(ctx: Context): String {
        return "A Fake..."
    }

    override fun cleanup() {
    }

    override fun run() {
        state = TaskState.Running
        taskService.startProgress(this, overall.toLong())

        var i = 0
        while (i < overall && !isCancelled2()) {
            SystemClock.sleep(sleep.toLong())
            val s = "Fake $i von $overall ..."
            // Progress is reported before the increment, so with the defaults the values are 0,
            // 1000, ... 49000.
            taskService.reportProgress(this, i.toLong(), s)
            i += inc
        }

        // With the defaults the loop ends at i = 50000, which gives ok. A cancel stops the loop
        // with i below overall, which gives cancel.
        val success: Boolean = i == overall
        val result = if (success) android.R.string.ok else android.R.string.cancel
        taskService.finishTaskWithResource(this, result, success)

        state = TaskState.Finished
    }

    companion object {

    }
}
