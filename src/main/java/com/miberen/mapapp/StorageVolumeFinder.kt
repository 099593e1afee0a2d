/*
 * Finds writable storage locations on the device and returns them as StorageVolume records, sorted
 * by free space with the largest first. findVolumes collects the candidates, and createVolume
 * wraps each one with a label, a free byte count and a selection flag. FreeSpaceComparator then
 * orders the result. Below Android Q it also looks for an existing "miberen" folder at the root of
 * shared storage and of each external volume. On every version it adds the app's own external
 * files directories, and only those are flagged accessible.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.util.FileUtils2
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

object StorageVolumeFinder {

    /**
     * One candidate location; accessible and selected start false and are set by findVolumes and
     * createVolume after construction.
     */
    class StorageVolume(
        val file: File,
        val label: String,
        val availableBytes: Long,
        private val removable: Boolean,
        val primary: Boolean
    ) {
        var accessible = false
        var selected = false
    }

    /**
     * Returns an empty list when no candidate exists or is writable; lastSelectedVolumePath marks
     * the matching entry as selected.
     */
    fun findVolumes(ctx: Context, lastSelectedVolumePath: String?): ArrayList<StorageVolume> {
        val packageName = ctx.packageName
        val vols = ArrayList<StorageVolume>()
        // Index 0 is the app directory on primary shared storage, so later indices are labelled
        // removable; entries can be null for unavailable volumes.
        val extVols = ContextCompat.getExternalFilesDirs(ctx, null)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val externalStorage = Environment.getExternalStorageDirectory()
            if (externalStorage.exists() && FileUtils2.isDirWritable(externalStorage)) {
                // The shared-storage folder is the only candidate created with primary true, and
                // it is never labelled removable.
                val appDir = File(externalStorage, "miberen")
                if (appDir.exists() && FileUtils2.isDirWritable(appDir)) {
                    vols.add(createVolume(ctx, appDir, false, true, lastSelectedVolumePath))
                }
            }

            for (i in extVols.indices) {
                val v = extVols[i]
                if (v != null && v.exists()) {
                    val absPath = v.absolutePath
                    // Paths that do not contain the package name are skipped, because the volume
                    // root is found by cutting the path there.
                    val idx = absPath.indexOf(packageName)
                    if (idx != -1) {
                        val root = absPath.substring(0, idx)
                        val rootFile = File(root)
                        if (rootFile.exists()) {
                            // For example "/storage/emulated/0/Android/data/<package>/files" is
                            // cut to "/storage/emulated/0/Android/data/", and two parent steps
                            // give "/storage/emulated/0".
                            val volBaseDir = rootFile.parentFile?.parentFile
                            if (volBaseDir != null && volBaseDir.exists() && FileUtils2.isDirWritable(
                                    volBaseDir
                                )
                            ) {
                                val appDir = File(volBaseDir, "miberen")
                                if (appDir.exists() && FileUtils2.isDirWritable(appDir)) {
                                    vols.add(createVolume(ctx, appDir, i != 0, false, lastSelectedVolumePath))
                                }
                            }
                        }
                    }
                }
            }
        }

        for (i in extVols.indices) {
            val v = extVols[i]
            if (v != null && v.exists() && FileUtils2.isDirWritable(v)) {
                val sv = createVolume(ctx, v, i != 0, false, lastSelectedVolumePath)
                sv.accessible = true
                vols.add(sv)
            }
        }

        if (vols.isNotEmpty()) {
            // Legacy folders and app directories are ranked together by free space alone; equal
            // sizes keep insertion order because Collections.sort is stable.
            Collections.sort(vols, FreeSpaceComparator())
        }

        return vols
    }

    private fun createVolume(
        context: Context,
        file: File,
        removable: Boolean,
        primary: Boolean,
        lastSelectedVolumePath: String?
    ): StorageVolume {
        // Free space is read once here, so the sort works on a snapshot.
        val availableBytes = getAvailableBytes(file)

        val label = if (removable) {
            context.getString(R.string.removable_storage)
        } else {
            context.getString(R.string.internal_storage)
        }


        val sv = StorageVolume(file, label, availableBytes, removable, primary)

        // Selection needs an exact match with the absolute path, and a null path selects nothing.
        if (lastSelectedVolumePath != null) {
            if (lastSelectedVolumePath == file.absolutePath) {
                sv.selected = true
            }
        }
        return sv
    }

    private fun getAvailableBytes(file: File): Long {
        return StatFs(file.absolutePath).availableBytes
    }

    /**
     * Orders the StorageVolumes by available bytes, largest first
     */
    private class FreeSpaceComparator : Comparator<StorageVolume?> {
        private fun compareByAvailableBytes(vol1: StorageVolume?, vol2: StorageVolume?): Int {
            // Null volumes count as 0 bytes; comparing freeSpace2 to freeSpace1 reverses the
            // natural order, so 5 GB sorts before 2 GB.
            val freeSpace1 = vol1?.availableBytes ?: 0L
            val freeSpace2 = vol2?.availableBytes ?: 0L
            return freeSpace2.compareTo(freeSpace1)
        }

        override fun compare(vol1: StorageVolume?, vol2: StorageVolume?): Int {
            return compareByAvailableBytes(vol1, vol2)
        }
    }
}
