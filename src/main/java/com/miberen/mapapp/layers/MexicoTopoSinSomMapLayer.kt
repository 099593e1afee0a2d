/*
 * Configures a MexicoBaseLayer with the mx_topo_sin_som resource and identifiers; applyBounds
 * always throws AbstractMethodError, so its bounds cannot change.
 */
package com.miberen.mapapp.layers

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R
import mxlayers.MexicoBaseLayer

class MexicoTopoSinSomMapLayer : MexicoBaseLayer(
    R.string.mx_topo_sin_som, "mx_topo_sin_som", 18,
    "MapaBaseTopograficov61_sinsombreado", "xxx"
) {

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        throw AbstractMethodError()
    }
}
