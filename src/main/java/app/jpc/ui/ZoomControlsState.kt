/*
 * Derives zoom control state from a map configuration, clamping the zoom to the layer's range.
 */
package app.jpc.ui

data class ZoomControlsState(
    var currentZoom: Int,
    val zoomInEnabled: Boolean,
    val zoomOutEnabled: Boolean
) {

    companion object {

        fun fromMapConfig(mapConfig: MapConfig): ZoomControlsState {
            val layer = mapConfig.mapLayer
            // With min 2, max 18 and zoom 20, the current zoom becomes 18, and zoom out is enabled
            // since 18 > 2.
            val currentZoom = mapConfig.zoom.coerceIn(layer.minZoomLevel, layer.maxZoomLevel)
            return ZoomControlsState(
                currentZoom,
                currentZoom < (layer.maxZoomLevel + mapConfig.level),
                currentZoom > layer.minZoomLevel
            )
        }

    }
}
