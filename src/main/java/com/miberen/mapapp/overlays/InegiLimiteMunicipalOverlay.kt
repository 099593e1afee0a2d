/*
 * Declares the municipal-limits WMS overlay: type MUNICIPAL_LIMITS, key "ol_inegi_lim_municipal",
 * the value 20, layer name "c101" and minimum zoom 9.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de los límites municipales.
 */
class InegiLimiteMunicipalOverlay : WmsTileLayer(InegiLayerType.MUNICIPAL_LIMITS, "ol_inegi_lim_municipal", 20, layerName = "c101", minZoom = 9) {

    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
