package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de las vías de comunicación ferrea de México.
 */
class InegiViasFerreasOverlay : WmsTileLayer(InegiLayerType.RAILWAYS, "ol_inegi_vias_ferreas", 20, layerName = "c202", minZoom = 5) {

    /**
     * Always throws AbstractMethodError, so callers must never apply bounds to this layer.
     */
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
