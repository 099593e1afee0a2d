package com.miberen.mapapp

import app.route.RecordedTrack

/**
 * Connects a [MeasureOverlay] to the screen that runs the measurement.
 */
interface MeasureCallback {

    /** The map view the measurement is shown on. */
    val mapView: TiledMapView

    /** Called after the measurement type (path or area) was changed. */
    fun onMeasureTypeChanged(type: RecordedTrack.TrackType)
}
