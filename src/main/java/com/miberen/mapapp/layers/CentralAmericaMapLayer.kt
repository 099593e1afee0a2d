package com.miberen.mapapp.layers

import com.miberen.mapapp.AbstractCachedTileLayer
import com.miberen.mapapp.model.BBox84
import layerres.R

/**
 * Central America topographic map layer
 */
class CentralAmericaMapLayer :
    AbstractCachedTileLayer(R.string.ux_centralamerica, "AtlTopoCntrl", ".jpg", 15, "cntrla") {

    private val bounds = BBox84(17.9499548615, -76.9852201096, 6.9688389714, -92.3635558763)

    override fun getBoundingBox() = bounds

    override fun isTileInBounds(tx: Long, ty: Long, zoomLevel: Int): Boolean {
        return if (zoomLevel < 9) true
        else tileIntersectsBox(bounds, tx, ty, zoomLevel)
    }

    // The bounds of this layer are fixed.
    protected fun setBoundingBox(box: BBox84) {
        throw AbstractMethodError()
    }
}
