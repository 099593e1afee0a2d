/*
 * Builds a cached tile layer around one fixed geographic box, which serves both as its bounding
 * box and, from zoom 9 upward, as the filter for which tiles belong to it.
 */
package com.miberen.mapapp.layers

import com.miberen.mapapp.AbstractCachedTileLayer
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R

/**
 * Central America topographic map layer
 */
class CentralAmericaMapLayer :
    AbstractCachedTileLayer(R.string.ux_centralamerica, "AtlTopoCntrl", ".jpg", 15, "cntrla") {

    override val bounds = BBox84(17.9499548615, -76.9852201096, 6.9688389714, -92.3635558763)

    override fun getBoundingBox() = bounds

    override fun isTileInBounds(tx: Long, ty: Long, zoomLevel: Int): Boolean {
        // Zoom levels 0 to 8 skip the box test and accept every tile, even tiles far outside the
        // box.
        return if (zoomLevel < 9) true
        else tileIntersectsBox(bounds, tx, ty, zoomLevel)
    }

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        throw AbstractMethodError()
    }
}
