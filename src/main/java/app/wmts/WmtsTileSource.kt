/*
 * Turns a WmtsTileConfig into tile request URLs. The constructor validates the config, resolves
 * the tile matrix set and the layer, and builds a URL template. REST templates come from the
 * layer's tile resource URL with set and style filled in, and KVP templates are a query prefix. If
 * no template results, it falls back to KVP on the service URL. It also indexes tile matrices and
 * pixel offsets by tileHeight. formatRange then fills the template for one tile, with column and
 * row counted from the matrix's top-left tile index. tempPoint and tileOrigin are scratch objects
 * that init and every formatRange call overwrite, so all calls share them.
 */
package app.wmts

import app.map.tile.Projection
import app.map.tile.WebMercatorProjection
import app.route.DoublePoint
import app.route.LongPoint
import com.miberen.mapapp.UnitFormatter

/**
 * TileSource for WMTS services.
 *
 */
class WmtsTileSource(private val config: WmtsTileConfig) : UnitFormatter {

    private val tempPoint = DoublePoint(0.0, 0.0)
    private val tileOrigin = LongPoint(0, 0)
    private val tileMatrixSet: WmtsCapabilities.TileMatrixSet
    private val layer: WmtsCapabilities.Layer?

    private val tileMatrices = HashMap<Int, WmtsCapabilities.TileMatrix>()
    /**
     * Pixel offsets keyed by tileHeight; getIdForIndex and getIndexForId return 0 for keys not
     * present.
     */
    private val tileOffsetX = HashMap<Int, Int>()
    private val tileOffsetY = HashMap<Int, Int>()
    private val projection: Projection
    private val tileSize: Int

    /**
     * Stays null if neither encoding branch nor the fallback produces a template; formatRange then
     * returns null.
     */
    private var urlTemplate: String? = null
    var customParams: String? = null

    private val providerType = "WMTS"

    init {
        config.validate()
        projection = config.projection ?: WebMercatorProjection()
        tileSize = config.tileSize
        customParams = config.customParams
        // "&" is prepended only when the string has none at all: "key=1" becomes "&key=1", while
        // "a=1&b=2" is kept as is.
        if (customParams != null && !customParams!!.contains("&")) {
            customParams = "&$customParams"
        }

        val capabilities = config.wmtsCapabilitiesInfo

        // validate() above has already thrown for a null id, so reaching the elvis means the id
        // has no matching set.
        this.tileMatrixSet = capabilities.findTileMatrixSet(config.tileMatrixSetId)
                ?: throw IllegalArgumentException("TileMatrixSet with id ${config.tileMatrixSetId} does not exist.")

        // The layer must be known before the REST branch, which reads its resource URLs and
        // dimensions.
        this.layer = resolveLayer()

        val tileMatrixSetId = config.tileMatrixSetId
        when (config.encoding) {
            WmtsCapabilities.EncodingType.REST -> {
                // Without a layer, or if no tile resource URL is found, the template stays null
                // and the fallback below applies; a found resource with a null template throws
                // IllegalArgumentException.
                if (layer != null && tileMatrixSetId != null) {
                    // build URL template
                    ScaleUtils.findResourceUrl(config, layer)?.let { resURL ->
                        var s = requireNotNull(resURL.template) { "Resource URL template is null!" }
                        s = s.replace("{TileMatrixSet}", tileMatrixSetId)
                        // The {Style} placeholder is replaced only when a style is configured; the
                        // {TileMatrix}, {TileCol} and {TileRow} placeholders are left for
                        // formatRange.
                        urlTemplate = config.style?.let { s.replace("{Style}", it) } ?: s
                    }
                }
            }

            WmtsCapabilities.EncodingType.KVP -> capabilities.themes[WmtsCapabilities.EncodingType.KVP]?.let {
                urlTemplate = buildKvpUrl(it)
            }
        }

        if (urlTemplate == null) {
            // Switches the shared config to KVP even when serviceUrl is null, which other holders
            // of this config object will also see.
            config.encoding = WmtsCapabilities.EncodingType.KVP
            capabilities.serviceUrl?.let {
                urlTemplate = buildKvpUrl(it)
            }
        }

        /** collect our relevant projection-tile related data from the source */
        tileMatrixSet.tileMatrices.forEach { tm ->
            tileMatrices[tm.tileHeight] = tm
            // The corner is projected to lon/lat, then to pixel coordinates at zoom tileHeight;
            // the offset is the remainder mod 256, e.g. x 1000.0 gives 232. A later matrix with
            // the same tileHeight overwrites the earlier entries.
            val tlc = tm.topLeftCorner
            projection.projectedToLonLat(tlc.x, tlc.y, tempPoint)
            projection.lonLatToPixel(tempPoint.x, tempPoint.y, tm.tileHeight, tileSize, tempPoint)
            tileOffsetX[tm.tileHeight] = (tempPoint.x % 256).toInt()
            tileOffsetY[tm.tileHeight] = (tempPoint.y % 256).toInt()
        }
    }

    /**
     * Consolidate all possible config and capabilities data to return the layer this source is for.
     */
    private fun resolveLayer(): WmtsCapabilities.Layer? {
        // A configured layer id takes precedence; if it is blank or not found, the first layer
        // linked to the set id is used, and that lookup throws when the layer list is empty.
        if (!config.layerId.isNullOrBlank()) {
            config.wmtsCapabilitiesInfo.findLayer(config.layerId!!)?.let { return it }
        }
        val tmsId = config.tileMatrixSetId
        return if (tmsId != null) {
            config.wmtsCapabilitiesInfo.findLayerByTileMatrixSetId(tmsId)
        } else null
    }


    /**
     * Build the base URL for a KVP WMTS request.
     */
    private fun buildKvpUrl(serviceUrl: String): String {
        // serviceUrl is appended as is, so it must already end with "?" or "&"; the trailing "&"
        // lets formatRange append TileMatrix directly. Spaces in the layer id become "+", and a
        // null value shows up as the text "null".
        return StringBuilder(serviceUrl)
                .append("Service=WMTS")
                .append("&Request=GetTile&VERSION=1.0.0")
                .append("&Layer=${config.layerId?.replace(' ', '+')}")
                .append("&Style=${config.style}")
                .append("&Format=${config.format}")
                .append("&TileMatrixSet=${config.tileMatrixSetId}")
                .append("&")
                .toString()
    }

    override fun getName(): String? = null

    override fun getIdForIndex(index: Int): Int = tileOffsetX[index] ?: 0

    override fun getDescription(): String? = customParams

    override fun getIndexForId(index: Int): Int = tileOffsetY[index] ?: 0

    override fun getSummary(): String? = providerType

    override fun formatRange(tileX: Long, tileY: Long, zoom: Int): String? {
        // The zoom must also equal some matrix's tileHeight, since that is the map key used below.
        if (zoom < tileMatrixSet.minZoom || zoom > tileMatrixSet.maxZoom) return null

        val tm = tileMatrices[zoom] ?: return null

        val tlc = tm.topLeftCorner
        projection.projectedToLonLat(tlc.x, tlc.y, tempPoint)
        // tileOrigin receives the tile index of the matrix's top-left corner; e.g. tileX 10 with
        // origin x 8 gives column 2.
        projection.projectedToTileIndex(tlc.x, tlc.y, zoom, tileSize, tileOrigin)
        val tileRow = tileY - tileOrigin.y
        val tileCol = tileX - tileOrigin.x

        return urlTemplate?.let { template ->
            when (config.encoding) {
                WmtsCapabilities.EncodingType.REST -> {
                    // A null matrix identifier throws here; custom params are appended after the
                    // placeholders are filled.
                    var url = template
                            .replace("{TileMatrix}", tm.identifier!!)
                            .replace("{TileCol}", "$tileCol")
                            .replace("{TileRow}", "$tileRow")
                        .run {
                            StringBuilder(this).also {
                                customParams?.let { cp -> it.append(cp) }
                            }.toString()
                        }

                    // A dimension with no value leaves its placeholder in the URL unchanged.
                    layer?.dimensions?.keys?.forEach { k ->
                        val tp = layer.dimensions[k]
                        val dimension = "{" + tp?.owsId + "}"
                        tp?.value?.let {
                            url = url.replace(dimension, it)
                        }
                    }

                    url
                }

                // The template already ends with "&", giving "TileMatrix=id&TileRow=r&TileCol=c"
                // followed by any custom params.
                WmtsCapabilities.EncodingType.KVP -> StringBuilder(template).apply {
                    append("TileMatrix")
                    append("=")
                    append(tm.identifier)
                    append("&TileRow=${tileRow}")
                    append("&TileCol=${tileCol}")
                    customParams?.let {
                        append(it)
                    }
                }.toString()
            }
        }
    }

    /**
     * Returns the tile matrix set's minZoom.
     */
    override fun getCount(): Int = tileMatrixSet.minZoom

    companion object {

    }
}
