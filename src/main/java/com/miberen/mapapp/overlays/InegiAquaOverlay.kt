/*
 * Declares the water-bodies WMS overlay with key "ol_inegi_agua", the value 20 and a
 * comma-separated list of six layer names.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de cuerpos de agua de México.
 */
class InegiAquaOverlay :
    WmsTileLayer(layerType = InegiLayerType.WATER, "ol_inegi_agua", 20, layerName = "t311,c302,c311,c310,c301,c300") {
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
