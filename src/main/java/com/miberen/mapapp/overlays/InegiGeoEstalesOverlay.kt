/*
 * Declares the state geostatistical-areas WMS overlay: type GEO_ESTALES, key
 * "ol_inegi_geoestales", the value 20 and layer name "c100", with no minimum zoom.
 */
package com.miberen.mapapp.overlays

import layertypes.InegiLayerType
import app.map.layers.WmsTileLayer
import com.miberen.mapapp.model.BBox84

/**
 * Capa de las áreas geoestadísticas estatales.
 */
class InegiGeoEstalesOverlay : WmsTileLayer(InegiLayerType.GEO_ESTALES, "ol_inegi_geoestales", 20, layerName = "c100") {
    override fun applyBounds(bounds: BBox84) {
        throw AbstractMethodError()
    }
}
