package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Layer de límites de las áreas geoestadísticas básicas (AGEBs) urbanas.
 */
class InegiAgebUrbanaOverlay : WmsTileLayer(InegiLayerType.AGEB_URBANA, "ol_inegi_ageb_urbana", 20, layerName = "c109", minZoom = 11) {

    /**
     * Always throws AbstractMethodError, so callers must never apply bounds to this layer.
     */
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
