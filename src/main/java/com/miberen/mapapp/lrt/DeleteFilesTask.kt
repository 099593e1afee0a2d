/*
 * Deletes regular files under a start directory whose names end with a given suffix, as a
 * long-running task. run marks the task Running, walks the tree with FileUtils2, counts successful
 * deletions, then reports the count through taskService.finishTask and marks the task Finished.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.Callback
import app.util.FileUtils2
import java.io.File

/**
 * A task for deleting specific files.
 */
class DeleteFilesTask(
    activity: Activity,
    private val startDir: File,
    private val match: FileNameMatch,
    private val matchExpr: String
) : LongRunningTask(activity) {

    enum class FileNameMatch {
        ENDSWITH
    }

    override fun getDescription(ctx: Context): String {
        return "Deleting files ending with $matchExpr"
    }

    override fun cleanup() {
    }

    /**
     * Reset at the start of each run; counts only files whose delete() returned true, so a failed
     * deletion is never counted.
     */
    private var deletedCount = 0

    override fun run() {
        state = TaskState.Running
        deletedCount = 0

        taskService.reportProgress(this, -1, "Started file deletion $matchExpr")

        FileUtils2.walkFiles(startDir, object : Callback {
            override fun onResult(item: Any?) {
                val t = item as File
                if (t.isFile) {
                    val name = t.name

                    val matches = when (match) {
                        // Matching is case-sensitive: for example, matchExpr ".tmp" matches
                        // "a.tmp" but not "a.TMP" or "a.tmp.bak".
                        FileNameMatch.ENDSWITH -> name.endsWith(matchExpr)
                    }
                    if (matches && t.delete())
                        deletedCount++
                }
            }

            override fun isCancelled(): Boolean {
                // Lets the file walk ask the task whether it has been cancelled.
                return this@DeleteFilesTask.isCancelled2()
            }
        })

        val resultStr = "Deleted $deletedCount matching files."
        taskService.finishTask(this, resultStr, true)
        state = TaskState.Finished
    }
}
