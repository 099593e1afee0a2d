package app.map.layers

import app.wms.TileSourceType
import app.wms.WmsConfig
import app.wms.WmsTileSource
import com.miberen.mapapp.AbstractCachedTileLayer
import com.miberen.mapapp.LayerBounds
import com.miberen.mapapp.OutOfBoundsTileLayer
import com.miberen.mapapp.model.BBox84
import layertypes.InegiLayerType

/**
 * Transparent overlay of Mexico whose tiles are requested from INEGI's WMS (GetMap of the given layers).
 * Tiles outside of Mexico are served from the out-of-bounds asset.
 *
 * @param layerType the INEGI overlay (gives the label)
 * @param localCacheName name of the local tile cache folder
 * @param maxZoom the highest zoom level
 * @param layerName the WMS layer name(s), comma separated
 * @param minZoom the lowest zoom level
 */
abstract class WmsTileLayer(
    layerType: InegiLayerType,
    localCacheName: String,
    maxZoom: Int,
    layerName: String,
    minZoom: Int = 0
) : OutOfBoundsTileLayer(InegiLayerType.WMS_URL, layerType.labelRes, localCacheName, ".png", maxZoom) {

    val inegiLayerType = layerType
    private val layerNames = layerName
    private val layerBounds = LayerBounds.mexico()
    private val urlBuilder: WmsTileSource

    init {
        minZoomLevel = minZoom
        isTiledOverlay = true
        isTransparent = true
        val cfg = WmsConfig(TileSourceType.V1_1_1, InegiLayerType.WMS_URL, 900913, layerNames, "image/png")
        cfg.transparent = true
        urlBuilder = WmsTileSource(cfg)
    }

    override fun getBoundingBox(): BBox84 = layerBounds

    fun getLayerNames() = layerNames

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        if (!isTileInBounds(tileX, tileY, zoom)) {
            return null
        }
        return AbstractCachedTileLayer.withTilesBase(urlBuilder.buildTileUrl(tileX, tileY, zoom, tileSizeOverride, tileSizeOverride))
    }
}
