/*
 * Searches a directory tree for files or folders whose names end with a given suffix, as a
 * long-running task. run walks the tree with FileUtils2 and filters each item first by kind and
 * then by name. It collects the hits in a local list and reports only their count, or a no-match
 * message, through taskService.finishTask.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.Callback
import app.util.FileUtils2
import java.io.File

/**
 * A task to find specific files.
 */
class FindFilesTask(
    activity: Activity,
    private val startDir: File,
    private val type: FileKind,
    private val match: FileNameMatch,
    private val matchExpr: String
) : LongRunningTask(activity) {

    enum class FileNameMatch {
        ENDSWITH
    }

    enum class FileKind {
        FILE, FOLDER
    }

    override fun getDescription(ctx: Context): String {
        return "Searching for matching files..."
    }

    override fun cleanup() {
    }

    override fun run() {
        state = TaskState.Running

        taskService.reportProgress(this, -1, "Started searching for $matchExpr")

        val found = ArrayList<File>()
        FileUtils2.walkFiles(startDir, object : Callback {

            override fun onResult(item: Any?) {
                val t = item as File
                // The kind filter runs first, so with FOLDER a directory named "x.log" can match
                // while a file of that name is skipped.
                val kindOK = when (type) {
                    FileKind.FILE -> t.isFile
                    FileKind.FOLDER -> t.isDirectory
                }

                if (kindOK) {
                    val name = t.name

                    val matches = when (match) {
                        FileNameMatch.ENDSWITH -> name.endsWith(matchExpr)
                    }

                    if (matches) {
                        found.add(t)
                    }
                }
            }

            override fun isCancelled(): Boolean {
                return isCancelled2()
            }
        })

        // For example, three hits give "Found 3 files in <path>", while zero hits give the
        // no-match message instead of a zero count.
        val resultStr = if (found.size > 0) {
            "Found ${found.size} files in ${startDir.absolutePath}"
        } else {
            "No matching files found in dir ${startDir.absolutePath}"
        }
        state = TaskState.Finished
        taskService.finishTask(this, resultStr, true)
    }
}
