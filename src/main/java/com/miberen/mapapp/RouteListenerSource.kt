package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * A database that reports changes of its items to [RouteChangeListener]s.
 */
interface RouteListenerSource {

    fun addListener(l: RouteChangeListener) {}

    /**
     * @return `true` if the listener was registered
     */
    fun removeListener(l: RouteChangeListener): Boolean = false

    /**
     * Write the items [itemIDs] in [format] to a file in [toDir] ([fileName] or a name built from the items).
     * @return the file, or null when nothing was written (a source without an export of its own)
     */
    fun exportData(ctx: Context, format: FileShareHelper.ExportFormat, toDir: File, fileName: String?, itemIDs: LongArray): File? = null
}
