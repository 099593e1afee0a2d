/*
 * Declares the volcanic-structures WMS overlay: type VOLCANOES, key "ol_inegi_volcan", the value
 * 20 and layer name "c467", with no minimum zoom.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de las estructuras volcánicas de México.
 */
class InegiVolcanOverlay : WmsTileLayer(InegiLayerType.VOLCANOES, "ol_inegi_volcan", 20, layerName = "c467") {
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
