package app.wmts

import app.map.tile.Projection

/**
 * Configuration for a WMTS tile source.
 *
 */
class WmtsTileConfig(
    val wmtsCapabilitiesInfo: WmtsCapabilities,
        /**
         *  The tile matrix set id resource is used for generating the tile's URL and
         * for determining the zoom levels.
         */
    val tileMatrixSetId: String?,
    /** the layer ID to use */
    layerId: String? = null,
    /** the style id to use */
    val style: String? = "default"
) {
    val projection: Projection? = null
    val customParams: String? = null
    val tileSize: Int = 256
    private val useDefaults = true
    var format: String = "image/png"
    var encoding = WmtsCapabilities.EncodingType.REST

    /** the layer ID to use */
    var layerId: String? = layerId

    init {
        val l = wmtsCapabilitiesInfo.encodings
        // Only a single advertised encoding replaces the REST default. With none or several, REST
        // stays.
        if (l.size == 1) encoding = l.iterator().next()

        // Without an explicit id, the first layer's identifier is used. It can still be null if
        // that layer has none.
        if (layerId == null && wmtsCapabilitiesInfo.layers.isNotEmpty()) {
            this.layerId = wmtsCapabilitiesInfo.layers.first().identifier
        }
    }

    /**
     * tileMatrixSetId may be null at construction and is checked here. WmtsTileSource calls this
     * first.
     */
    fun validate() {
        if (tileMatrixSetId == null) {
            throw IllegalArgumentException("tileMatrixSetId must not be null!")
        }
    }
}
