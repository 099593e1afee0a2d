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
    backupViewModel.waypointCount.setLongValue(Math.max(0, wpRepo.countWayPoints()))
    val trackDb = TrackDatabase.getOrCreate(context)
    backupViewModel.trackCount.setLongValue(Math.max(0, trackDb.countTracks()))
    val routeDb = RouteDatabase.getOrCreate(context)
    backupViewModel.routeCount.setLongValue(Math.max(0, routeDb.countRoutes()))
    val measurementsDb = MeasurementDb.getOrCreate(context)
    if (measurementsDb.count() > 0) {
        backupViewModel.measurementCount.setLongValue(measurementsDb.count())
    }
    val shapeStore = ShapeStore.getOrCreate(context)
    if (shapeStore.count() > 0) {
        backupViewModel.shapeCount.setLongValue(shapeStore.count())
    }
    var wpPhotoCount = 0
    if (exportWpPhotos) {
        for (wp in wpRepo.getAllPhotos()) {
            wp.let {
                val file = File(it.getFilePath())
                if (file.exists()) wpPhotoCount++
            }
        }
    }
    backupViewModel.waypointPhotoCount.setIntValue(wpPhotoCount)
}
