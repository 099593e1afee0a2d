package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de las rutas de comunicación terrestre de México.
 */
class InegiRoadsOverlay : WmsTileLayer(InegiLayerType.ROADS, "ol_inegi_roads", 20, layerName = "RNC") {

    /**
     * Any call throws AbstractMethodError; bounds must never be applied to this layer.
     */
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
