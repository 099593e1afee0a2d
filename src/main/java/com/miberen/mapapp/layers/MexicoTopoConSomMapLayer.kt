/*
 * Configures a MexicoBaseLayer with the mx_topo_con_som resource and identifiers; applyBounds
 * always throws AbstractMethodError, so its bounds cannot change.
 */
package com.miberen.mapapp.layers

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R
import mxlayers.MexicoBaseLayer

class MexicoTopoConSomMapLayer : MexicoBaseLayer(
    R.string.mx_topo_con_som, "mx_topo_con_som", 18,
    "MapaBaseTopograficov61_consombreado", "xxx"
) {

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        throw AbstractMethodError()
    }
}
