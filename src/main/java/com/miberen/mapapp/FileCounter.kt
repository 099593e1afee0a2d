/*
 * Tallies files into a shared DirStats: each File given to onResult adds one to its file count and
 * its length to the total size.
 */
package com.miberen.mapapp

import java.io.File
import app.util.Callback

class FileCounter internal constructor(private val stats: ManageLayersListFragmentActivity.DirStats) : Callback {
    private var cancelled = false

    override fun onResult(t: Any?) {
        countFile(t as File)
    }

    override fun isCancelled() = cancelled

    fun countFile(t: File) {
        stats.fileCount += 1
        stats.totalSize += t.length()
    }
}
