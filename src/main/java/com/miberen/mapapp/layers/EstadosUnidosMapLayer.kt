/*
 * Builds a cached tile layer whose bounds come from LayerBounds.estadosUnidos() and which rejects
 * tiles outside them. From zoom 8 upward such tiles get no URL, and they map to a fixed
 * out-of-bounds image path in place of the normal cache file name.
 */
package com.miberen.mapapp.layers

import com.miberen.mapapp.AbstractCachedTileLayer
import com.miberen.mapapp.LayerBounds
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R

class EstadosUnidosMapLayer :
    AbstractCachedTileLayer(R.string.map_us, "mxc20k", ".jpeg", 15, "us0") {

    override val bounds = LayerBounds.estadosUnidos()

    override fun getBoundingBox() = bounds

    override fun isTileInBounds(tx: Long, ty: Long, zoomLevel: Int): Boolean {
        // Zoom levels 0 to 7 skip the intersection test and pass every tile.
        return if (zoomLevel < 8) {
            true
        } else {
            tileIntersectsAny(tx, ty, zoomLevel, LayerBounds.estadosUnidos())
        }
    }
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // A null URL marks a tile outside the bounds.
        if (!isTileInBounds(tx, ty, zoomLevel)) return null

        return super.getTileUrl(tx, ty, zoomLevel)
    }

    override fun getTileFileNameFor(tx: Long, ty: Long, zoomLevel: Int): String {
        if (!isTileInBounds(tx, ty, zoomLevel)) {
            return "tilecache/${baseUrl}tile_oob_256.png"
        }
        return super.getTileFileNameFor(tx, ty, zoomLevel)
    }

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        throw AbstractMethodError()
    }
}
