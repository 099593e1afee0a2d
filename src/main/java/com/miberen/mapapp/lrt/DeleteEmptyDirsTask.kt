/*
 * Removes empty directories below a start directory, deepest first, and leaves the start directory
 * itself in place. deleteEmptySubdirs recurses into each subdirectory before testing it.
 * isEmptyDir decides whether a directory is empty and deletes a lone '.nomedia' file as it does
 * so. The cancel flag is checked around each recursion, and run reports done or cancelled in a
 * finally block unless it is a sub task.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.AppLog
import app.util.FileUtils2
import com.miberen.mapapp.ResourceIds2
import java.io.File

/**
 * Delete empty directories underneath the given start directory.
 */
class DeleteEmptyDirsTask(
    activity: Activity,
    private val startDir: File,
    private val isSubTask: Boolean
) : LongRunningTask(activity) {

    /**
     * A directory counts as empty, when it has no subdirectories and
     * when no other files but '.nomedia' are in it.
     */
    private fun isEmptyDir(dir: File): Boolean {
        if (FileUtils2.listDirectories(dir).isNotEmpty()) {
            return false
        }

        val files = FileUtils2.listNonDirectoryFiles(dir)
        if (files.size > 1) {
            return false
        }

        // A lone '.nomedia' file is deleted here, so the caller's dir.delete() can remove the
        // folder.
        if (files.size == 1) {
            val f = files[0]
            if (".nomedia" == f.name) {
                f.delete()
            } else {
                return false
            }
        }

        return true
    }

    private fun deleteEmptySubdirs(startDir: File) {
        val subdirs = FileUtils2.listDirectories(startDir)
        for (dir in subdirs) {
            if (isCancelled2()) return
            // Children go first: if a/b holds only '.nomedia', b is removed, then a has no
            // subdirectories left and is removed too.
            deleteEmptySubdirs(dir)
            if (isCancelled2()) return
            if (isEmptyDir(dir)) {
                AppLog.log("Deleting dir ${dir.absolutePath}")
                dir.delete()
            }
        }
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(ResourceIds2.deleteEmptyDirs)
    }

    override fun cleanup() {
    }

    override fun run() {
        // If the start directory is missing or is a plain file, run ends without changing the
        // state or notifying the service.
        if (!startDir.isDirectory)
            return

        state = TaskState.Running
        try {
            deleteEmptySubdirs(startDir)
        } finally {
            if (!isSubTask) {
                taskService.finishTaskWithResource(
                    this, if (isCancelled2()) ResourceIds2.cancelled else ResourceIds2.done,
                    true
                )
            }
            state = if (isCancelled2()) TaskState.Cancelled else TaskState.Finished
        }
    }
}
