/*
 * Configures a MexicoBaseLayer with the mx_topo_hipso resource and identifiers; applyBounds always
 * throws, so its bounds cannot change.
 */
package com.miberen.mapapp.layers

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R
import mxlayers.MexicoBaseLayer

class MexicoHipsograficoMapLayer : MexicoBaseLayer(
    R.string.mx_topo_hipso, "mx_topo_hipso", 18,
    "MapaBaseHipsografico", "xxx"
) {

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        throw AbstractMethodError()
    }
}
