/*
 * Declares the geographic-names WMS overlay: type GEO_NAME_REGISTRY, key "ol_inegi_registro", the
 * value 20 and layer name "RNG", with no minimum zoom.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de los nombres geográficos de México.
 */
class InegiRegistroNombresGeoOverlay :
    WmsTileLayer(InegiLayerType.GEO_NAME_REGISTRY, "ol_inegi_registro", 20, layerName = "RNG") {

    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
