/*
 * Builds a cached tile layer with bounds from LayerBounds.mexico(), a URL-based fallback tile
 * source and source info taken from a string resource. The layer also offers a single annotated
 * overlay menu entry that pairs this source info with a reference link.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.AbstractCachedTileLayer
import com.miberen.mapapp.LayerBounds
import com.miberen.mapapp.LayerMenuItem
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.UnitFormatter
import com.miberen.mapapp.UrlTileSource
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R

class Mexico20k50kMapLayer : AbstractCachedTileLayer(R.string.mex_20k_50k,
    "mxc20k", ".jpeg", 15, "mxc20k50k") {

    override val bounds = LayerBounds.mexico()

    override fun getBoundingBox() = bounds

    override fun getFallbackBuilder(): UnitFormatter {
        return UrlTileSource.OsmTileSource("http://203.0.113.10/cgi-bin/tapp/tilecache.py/1.0.0/mex_20k_50k")
    }

    /**
     * Builds a new TileSourceInfo on every call; getOverlayTiles reuses it for its menu item.
     */
    override fun getTileSourceInfo(ctx: Context) = TiledMapLayer.TileSourceInfo(R.string.mex_20k_50k_source, true)

    override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
        return listOf(
            LayerMenuItem.AnnotatedMenuItem(
                getTileSourceInfo(ctx),
                "http://en.www.inegi.org.mx/app/biblioteca/ficha.html?upc=702825199203"
            )
        )
    }

    // The bounds of this layer are fixed.
    override fun applyBounds(box: BBox84) {
        // Any call fails with AbstractMethodError, so callers cannot reshape this layer.
        throw AbstractMethodError()
    }
}
