/*
 * Holds MapAnimation layers in order and forwards elapsed time and the map view to each of them.
 */
package com.miberen.mapapp

/**
 * A list of layers.
 */
class MapLayerList {
    val layers = ArrayList<MapAnimation>()

    fun notifyTime(elapsedMillis: Long) {
        for (l in layers) {
            l.applyElapsed(elapsedMillis)
        }
    }

    fun attachMapView(mapView: ScreenTileMapView2) {
        for (l in layers) {
            l.setMapSurface(mapView)
        }
    }
}
