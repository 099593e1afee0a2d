/*
 * Declares the airports WMS overlay: type AIRPORTS, key "ol_inegi_aeropuertos", the value 20,
 * layer name "c201" and minimum zoom 9.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de aeropuertos
 */
class InegiAeropuertosOverlay : WmsTileLayer(InegiLayerType.AIRPORTS, "ol_inegi_aeropuertos", 20, layerName = "c201", minZoom = 9) {

    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
