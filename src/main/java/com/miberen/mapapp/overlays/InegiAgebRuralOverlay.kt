package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de límites de las áreas geoestadísticas básicas (AGEBs) rurales.
 */
class InegiAgebRuralOverlay :
    WmsTileLayer(layerType = InegiLayerType.AGEB_RURAL, "ol_inegi_ageb_rural", 20, layerName = "c108", minZoom = 11) {
    /**
     * Any call throws AbstractMethodError; bounds must never be applied to this rural layer.
     */
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
