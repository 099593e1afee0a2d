/*
 * Declares the small-localities WMS overlay: type SMALL_LOCALITIES, key
 * "ol_inegi_localidades_de_baja", the value 20, layer name "c794" and minimum zoom 10.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de las localidades de baja.
 */
class InegiLocalidadesDeBajaOverlay : WmsTileLayer(InegiLayerType.SMALL_LOCALITIES, "ol_inegi_localidades_de_baja", 20, layerName = "c794", minZoom = 10) {

    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
