package com.miberen.mapapp.layers

import com.miberen.mapapp.model.BBox84
import layerres.R
import mxlayers.MexicoBaseLayer

class MexicoSentinelMapLayer : MexicoBaseLayer(
    R.string.mx_img_sentinel, "mx_img_sentinel", 14,
    "Sentinel_2018", "xxx"
) {

    // The bounds of this layer are fixed.
    protected fun setBoundingBox(box: BBox84) {
        throw AbstractMethodError()
    }
}
