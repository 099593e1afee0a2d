/*
 * Fills the backup view model's counters from the waypoint, track, route, measurement and shape
 * stores. When photo export is requested, it also counts waypoint photos whose files still exist
 * on disk.
 */
package com.miberen.mapapp.backup

import android.content.Context
import app.db.MeasurementDb
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import com.miberen.mapapp.manager.ShapeStore
import java.io.File

internal suspend fun loadBackupStats(context: Context, backupViewModel: BackupViewModel, exportWpPhotos: Boolean) {
    val wpRepo = WayPointRepository.getOrCreate(context)
    // Negative counts are clamped to 0.
    backupViewModel.waypointCount.longValue = Math.max(0, wpRepo.countWayPoints())
    val trackDb = TrackDatabase.getOrCreate(context)
    backupViewModel.trackCount.longValue = Math.max(0, trackDb.countTracks())
    val routeDb = RouteDatabase.getOrCreate(context)
    backupViewModel.routeCount.longValue = Math.max(0, routeDb.countRoutes())
    val measurementsDb = MeasurementDb.getOrCreate(context)
    // Measurement and shape counts are written only when positive, so a zero result leaves the
    // earlier value in place. Each of these stores is queried twice.
    if (measurementsDb.count() > 0) {
        backupViewModel.measurementCount.longValue = measurementsDb.count()
    }
    val shapeStore = ShapeStore.getOrCreate(context)
    if (shapeStore.countAll() > 0) {
        backupViewModel.shapeCount.longValue = shapeStore.countAll()
    }
    // The photo count is always written, and it is 0 when export is off.
    var wpPhotoCount = 0
    if (exportWpPhotos) {
        for (wp in wpRepo.queryPhotos()) {
            wp.let {
                val file = File(it.filePath)
                if (file.exists()) wpPhotoCount++
            }
        }
    }
    backupViewModel.waypointPhotoCount.intValue = wpPhotoCount
}
