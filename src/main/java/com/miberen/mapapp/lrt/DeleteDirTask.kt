/*
 * Deletes a directory through FileUtils2.deleteFolder and turns the deletion's progress callbacks
 * into task service progress. run sets the state to Running and starts the deletion. It stores any
 * IOException as the error, sets the final state and then finishes the task.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.FileUtils2
import app.util.ProgressTask
import com.miberen.mapapp.ResourceIds2
import java.io.File
import java.io.IOException

/**
 * A simple task that deletes a folder.
 */
class DeleteDirTask(
    activity: Activity,
    id: String,
    private val dir2Delete: File
) : LongRunningTask(activity, id) {

    /**
     * Uses the class name as the task id.
     */
    constructor(activity: Activity, dir2Delete: File) : this(
        activity,
        DeleteDirTask::class.java.name,
        dir2Delete
    )

    private var progressListener: ProgressTask? = null

    /**
     * Besides setting the cancel flag, this calls markDone on the listener that run creates.
     * Before run has started, the listener is null and only the flag is set.
     */
    override fun cancel2() {
        progressListener?.markDone()
        setCancelled(true)
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIds2.deletingFormat, dir2Delete.absolutePath)
    }

    override fun cleanup() {
    }

    override fun run() {
        try {
            state = TaskState.Running

            progressListener = object : ProgressTask() {
                private var first = true
                override fun onProgress(current: Int, total: Int) {
                    if (first) {
                        // The total from the first callback sizes the progress bar.
                        taskService.startProgress(this@DeleteDirTask, total.toLong())
                        first = false
                    }
                    taskService.reportProgress(this@DeleteDirTask, current.toLong(), "")
                }
            }

            FileUtils2.deleteFolder(dir2Delete, progressListener!!)
        } catch (e: IOException) {
            this.error = e
        } finally {
            // The state becomes Cancelled if the flag was set, even when the deletion completed.
            state = if (isCancelled2()) TaskState.Cancelled else TaskState.Finished
        }

        taskService.finishTaskWithResource(this, ResourceIds2.done, error != null)
    }
}
