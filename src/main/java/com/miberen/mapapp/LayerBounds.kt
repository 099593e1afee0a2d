package com.miberen.mapapp

import com.miberen.mapapp.model.BBox84

/**
 * Geographic bounds (WGS84) of the fixed-area base layers.
 * Every call returns a new box, the callers may keep and change it.
 */
object LayerBounds {

    /**
     * @return the bounds of Mexico (mainland, Baja California and the Pacific islands up to Isla Guadalupe).
     */
    fun mexico(): BBox84 {
        return BBox84(32.72, -86.70, 14.53, -118.40)
    }

    /**
     * @return the bounds of the contiguous United States.
     */
    fun estadosUnidos(): BBox84 {
        return BBox84(49.38, -66.94, 24.52, -124.77)
    }
}
