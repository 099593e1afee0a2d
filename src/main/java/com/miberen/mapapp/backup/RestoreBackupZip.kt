/*
 * Streams a backup zip from a content URI and writes the selected parts back into app storage. For
 * each chosen database entry, the matching singleton is reset and SQLite sidecar files are
 * removed, and then the entry overwrites the database file. Photo entries are written under
 * dirPhotos. Any exception is logged and returns false. True means the whole stream was read
 * without error.
 */
package com.miberen.mapapp.backup

import android.net.Uri
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.util.AppLog
import app.util.DbFileCleaner
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal suspend fun restoreBackupZip(activity: RestoreActivity, backupZipUri: Uri, restoreWaypoints: Boolean, restoreTracks: Boolean, restoreRoutes: Boolean, restorePhotos: Boolean, dirPhotos: File?): Boolean {

    try {
        var entry: ZipEntry?
        val zipIn = ZipInputStream(activity.contentResolver.openInputStream(backupZipUri))
        zipIn.use {
            // Entries that are not chosen are skipped, because nextEntry moves past their data.
            while (it.nextEntry.also { en -> entry = en } != null) {
                when (entry!!.name) {
                    "waypoints.db" -> {
                        if (restoreWaypoints) {
                            // The order is reset, then sidecars, then copy, so that no stale
                            // journal or WAL file is left beside the new main file.
                            WayPointRepository.reset()
                            val dbFile = activity.getDatabasePath("waypoints.db")
                            DbFileCleaner.deleteSqliteSidecars(dbFile)
                            RestoreActivity.restoreZipEntry(activity, zipIn, dbFile)
                        }
                    }
                    "tracks.db" -> {
                        if (restoreTracks) {
                            TrackDatabase.reset()
                            val dbFile = activity.getDatabasePath("tracks.db")
                            DbFileCleaner.deleteSqliteSidecars(dbFile)
                            RestoreActivity.restoreZipEntry(activity, zipIn, dbFile)
                        }
                    }
                    "routes.db" -> {
                        if (restoreRoutes) {
                            RouteDatabase.reset()
                            val dbFile = activity.getDatabasePath("routes.db")
                            DbFileCleaner.deleteSqliteSidecars(dbFile)
                            RestoreActivity.restoreZipEntry(activity, zipIn, dbFile)
                        }
                    }
                    else -> {
                        if (restorePhotos && dirPhotos != null && entry!!.name.contains("wp_photos")) {
                            // substring(10) drops the first 10 characters. For example,
                            // wp_photos/a.jpg becomes a.jpg.
                            val photoFile = File(dirPhotos, entry!!.name.substring(10))
                            // Entries whose resolved path falls outside dirPhotos, such as ../x,
                            // are skipped without any error.
                            if (photoFile.canonicalPath.startsWith(dirPhotos.canonicalPath + File.separator)) {
                                val baos = FileOutputStream(photoFile)
                                baos.use { os -> it.copyTo(os) }
                            }
                        }
                    }
                }
            }
        }

        return true
    } catch (e: Exception) {
        AppLog.logError(e)
    }

    return false
}
