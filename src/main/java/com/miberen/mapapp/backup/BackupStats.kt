/*
 * Counts way points, tracks, routes and, optionally, photo files that still exist, stores the
 * counts on the BackupActivity and shows them in the given views. The queries run on the IO
 * dispatcher, and the views are updated after it returns.
 */
package com.miberen.mapapp.backup

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

/**
 * Update the stats
 */
internal suspend fun updateBackupStats(
    tvWayPoints: TextView,
    backupActivity: BackupActivity,
    tvTracks: TextView,
    tvRoutes: TextView,
    includePhotos: Boolean,
    tvPhotos: TextView,
    btnSave: Button
) {
    withContext(Dispatchers.IO) {
        val ctx = backupActivity.applicationContext

        val wpRepo = WayPointRepository.getOrCreate(ctx)

        // Negative counts are clamped to zero, so no negative number is shown.
        backupActivity.wayPointCount = max(0L, wpRepo.countWayPoints())

        val trkDB = TrackDatabase.getOrCreate(ctx)
        backupActivity.trackCount = max(0L, trkDB.countTracks())

        val routeDb = RouteDatabase.getOrCreate(ctx)
        backupActivity.routeCount = max(0L, routeDb.countRoutes())

        if (includePhotos) {
            val photos = wpRepo.queryPhotos()
            for (p in photos) {
                // Only photos whose file exists are counted; three records with one missing file
                // add two to photoCount.
                if (File(p.filePath).exists()) {
                    backupActivity.photoCount++
                }
            }
        }
    }

    tvWayPoints.text = backupActivity.wayPointCount.toString()
    tvTracks.text = backupActivity.trackCount.toString()
    tvRoutes.text = backupActivity.routeCount.toString()
    if (includePhotos) {
        tvPhotos.text = backupActivity.photoCount.toString()
    } else {
        tvPhotos.visibility = View.GONE
    }

    // Saving is enabled when any of the three counts is positive, e.g. 0 way points, 0 tracks and
    // 2 routes; photos are ignored.
    btnSave.isEnabled = !(backupActivity.wayPointCount <= 0 && backupActivity.trackCount <= 0 && backupActivity.routeCount <= 0)
}
