/*
 * Configures map tile caches that download tiles through a URL template built from a base URL.
 * Each nested subclass fixes a display name resource, local cache name, file extension, maximum
 * zoom 19, short id and cache id. Every instance starts as a disabled overlay. initTileSource must
 * run before getTileUrl can return anything, since it is what creates the tile source.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.miberen.mapapp.ResourceIds

/**
 * Base for ESRI tile caches.
 *
 */
abstract class AtlESRITileCacheInfo(@StringRes nameResId: Int, localCacheName: String, imgFileExt: String, maxZoom: Int, atlId: String, private var cacheId: String?) : AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoom, true, atlId) {

    /**
     * For an ESRI map, a layerName equals a cache id which itself equals an application (kind of) ID.
     * @param layerName An application ID.
     */
    override var layerName: String?
        get() = cacheId
        set(layerName) {
            // The layer name is stored as the cache id, so reading layerName returns whatever was
            // last assigned here or passed to the constructor.
            cacheId = layerName
        }

    init {
        isOverlay = true
        enabled = false
    }

    class ESStreetTC : AtlESRITileCacheInfo(ResourceIds.resEsriStreet, "esriStreet", ".jpeg", 19, "es_str", "17b0839c-1fff-43dc-a782-1dbb51c5ac8d")

    class ESTopoTC : AtlESRITileCacheInfo(ResourceIds.resEsriTopo, "esriTopo", ".png", 19, "es_top", "f424bf4e-3729-4740-bb5e-1332475cdcf7")

    class ESSatTC : AtlESRITileCacheInfo(ResourceIds.resEsriAerial, "esriAerial", ".jpg", 19, "es_sat", "266378ee-a665-4740-a405-24973eeb0468")


    /**
     * When baseUrl is null, no tile source is set, and getTileUrl then returns null.
     */
    override fun initTileSource() {
        val bUrl = baseUrl
        if (bUrl != null) {
            setTileSource(TileSourceFactory.createSource("zyx", bUrl))
        }
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return getTileSource()?.formatRange(tileX, tileY, zoomLevel)
    }

    override fun createView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.tcedit_nokeys_esri, group, false)
    }
}
