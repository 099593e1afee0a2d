/*
 * Configures a MexicoBaseLayer with the mx_img_sentinel resource and identifiers; applyBounds
 * always throws, so its bounds cannot change.
 */
package com.miberen.mapapp.layers

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R
import mxlayers.MexicoBaseLayer

class MexicoSentinelMapLayer : MexicoBaseLayer(
    R.string.mx_img_sentinel, "mx_img_sentinel", 14,
    "Sentinel_2018", "xxx"
) {

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        throw AbstractMethodError()
    }
}
