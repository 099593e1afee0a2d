/*
 * Declares the rural-localities WMS overlay: type RURAL_LOCALITIES, key
 * "ol_inegi_localidades_rural", the value 20, layer name "c790" and minimum zoom 10.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de las localidades rurales de México.
 */
class InegiLocalidasRuralOverlay :
    WmsTileLayer(InegiLayerType.RURAL_LOCALITIES, "ol_inegi_localidades_rural", 20, layerName = "c790", minZoom = 10) {

    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
