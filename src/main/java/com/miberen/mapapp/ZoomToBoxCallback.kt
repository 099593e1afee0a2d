/*
 * Map action that fits the map view to a bounding box and centers on it.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.BBox84

/**
 * Simple implementation that zooms to a BBox.
 */
class ZoomToBoxCallback internal constructor(private val box: BBox84) : TileMapPreviewFragment.MapViewAction {

    override fun apply(mapView: TiledMapView) {
        // One level below the level computed for the box, e.g. 12 becomes 11.
        mapView.isZoomLevelValid(mapView.getZoomLevelForBox(box) - 1)
        mapView.setMapCenter(box.getCenter())
        // Redraws after both the zoom and the center change.
        mapView.refresh()
    }
}
