/*
 * Night-imagery overlay layer capped at zoom 8 whose tiles come from a WMS source built in
 * initTileSource. getTileUrl only delegates to that source, so it yields null until initTileSource
 * has seen a non-null baseUrl.
 */
package com.miberen.mapapp

import app.resources.ResourceIdsH
import app.wms.TileSourceType
import app.wms.WmsConfig
import app.wms.WmsTileSource

/**
 * TileCache info for "Earth At Night" using the WMS API.
 */
class AtlEarthAtNightTileCacheInfo : AtlTileCacheInfo(ResourceIdsH.earthAtNightLabel, "EarthAtNight", ".jpg", 8, true, "atlean") {

    private var cacheKey: String? = "08796f46-39a1-4732-948d-55a3898f40a2"

    override var layerName: String?
        get() = cacheKey
        set(name) {
            this.cacheKey = name
        }

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return getTileSource()?.formatRange(tileX, tileY, zoom)
    }

    /**
     * When baseUrl is null this does nothing and leaves any earlier source in place. Otherwise it
     * requests JPEG images in EPSG 900913 through WMS version 1.1.1.
     */
    override fun initTileSource() {
        val baseURL = baseUrl
        if (baseURL != null) {
            val tileSourceType = TileSourceType.V1_1_1
            val tilesetName = "earth_at_night_v2"
            val imgExt = "image/jpeg"
            val epsg = 900913
            val wmsCfg = WmsConfig(tileSourceType, baseURL, epsg, tilesetName, imgExt)
            setTileSource(WmsTileSource(wmsCfg))
        }
    }
}
