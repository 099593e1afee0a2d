package com.miberen.mapapp.layers

import com.miberen.mapapp.model.BBox84
import layerres.R
import mxlayers.MexicoBaseLayer

class MexicoHipsograficoMapLayer : MexicoBaseLayer(
    R.string.mx_topo_hipso, "mx_topo_hipso", 18,
    "MapaBaseHipsografico", "xxx"
) {

    // The bounds of this layer are fixed.
    protected fun setBoundingBox(box: BBox84) {
        throw AbstractMethodError()
    }
}
