package config

import com.miberen.mapapp.TiledMapView

/**
 * Filter of a map layer: the layer is drawn only within the given zoom range.
 */
open class DrawConfig(val minZoom: Int = 0, val maxZoom: Int = Int.MAX_VALUE) {

    open fun shouldDraw(mapView: TiledMapView): Boolean {
        return mapView.zoomLevel in minZoom..maxZoom
    }
}
