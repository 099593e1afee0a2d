package app.jpc.ui

import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.AGeoPoint

/**
 * What a map view needs to show some content: the layer, the centre and the zoom level
 * ([level]: zoom levels allowed beyond the layer's maximum).
 */
data class MapConfig(val mapLayer: TiledMapLayer, val center: AGeoPoint, val zoom: Int, val level: Int = 0) {
    /** Whether the content shown is the selected one (the shape list's details, the shape imports' shown shape). */
    var selected: Boolean = false
}
