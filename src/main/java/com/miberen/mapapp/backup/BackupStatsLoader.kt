package com.miberen.mapapp.backup

import android.content.Context
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import java.io.File

internal suspend fun loadBackupStats(context: Context, backupViewModel: BackupViewModel, exportWpPhotos: Boolean) {
    val wpRepo = WayPointRepository.getOrCreate(context)
    backupViewModel.waypointCount.longValue = Math.max(0, wpRepo.countWayPoints())
    val trackDb = TrackDatabase.getOrCreate(context)
    backupViewModel.trackCount.longValue = Math.max(0, trackDb.countTracks())
    val routeDb = RouteDatabase.getOrCreate(context)
    backupViewModel.routeCount.longValue = Math.max(0, routeDb.countRoutes())
    val measurementsDb = BackupViewModel.storeCount(context, "app.db.MeasurementDb", "count")
    if (measurementsDb > 0) {
        backupViewModel.measurementCount.longValue = measurementsDb
    }
    val shapeStore = BackupViewModel.storeCount(context, "com.miberen.mapapp.manager.ShapeStore", "countAll")
    if (shapeStore > 0) {
        backupViewModel.shapeCount.longValue = shapeStore
    }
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
