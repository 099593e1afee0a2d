package com.miberen.mapapp.actionmodes

import app.db.MeasurementDb
import app.route.RecordedTrack as Measurement

/**
 * Loads a [Measurement] instance from the database.
 */
internal suspend fun loadMeasurement(db: MeasurementDb, id: Long): Measurement? {
    // A null from findById is returned unchanged.
    return db.findById(id)
}
