/*
 * Builds WMS GetMap URLs for map tiles from a WmsConfig. The constructor validates the config,
 * assembles a fixed base URL with the request parameters in the order given by config.params, and
 * resolves the projection. For each tile, buildTileUrl computes the tile's bounding box into a
 * reused buffer. buildUrl then appends BBOX, WIDTH, HEIGHT and the extra parameters to the base
 * URL. The companion holds the standard and legacy parameter orders, and the UnitFormatter
 * overrides return config values.
 */
package app.wms

import app.map.tile.Projection
import app.map.tile.TileBBoxHelper
import app.map.tile.WebMercatorProjection
import app.route.GeoBounds
import app.util.ResourceHolder
import com.miberen.mapapp.EpsgProjections
import com.miberen.mapapp.UnitFormatter
import java.util.Locale

/**
 * WMS tile source.
 */
open class WmsTileSource(val config: WmsConfig) : UnitFormatter {

    private val bboxFormatter = WmsUtil()
    val tileCalculator = TileBBoxHelper()

    var minZoom = 0

    override fun getCount(): Int = minZoom

    override fun getName(): String =
        config.getMapUrl
    override fun getDescription(): String? =
        config.extraParams

    override fun getIndexForId(id: Int): Int {
        return 0
    }

    override fun getIdForIndex(pos: Int): Int {
        return 0
    }

    override fun getSummary(): String = "WMS"

    /**
     * Reused for every tile, so a bbox filled by buildTileUrl holds only until the next call.
     */
    protected val bboxBuffer = GeoBounds()
    /**
     * The fixed part of every request, built once in init; tile-specific parameters are appended
     * to a copy in buildUrl.
     */
    val baseUrl: String
    protected val projection: Projection

    /**
     * Requests a square tile whose width and height both equal config.tileSize.
     */
    override fun formatRange(tileX: Long, tileY: Long, zoomLvl: Int): String? {
        return buildTileUrl(tileX, tileY, zoomLvl, config.tileSize, config.tileSize)
    }

    protected fun appendBbox(sb: StringBuilder, bbox: GeoBounds) {
        sb.append("&BBOX=")
        // The axis order from the config decides how the coordinates are ordered in the BBOX
        // value.
        sb.append(bboxFormatter.toWmsBBox(bbox, config.axisOrder))
    }

    fun appendSize(sb: StringBuilder, width: Int, height: Int) {
        sb.append("&WIDTH=").append(width).append("&HEIGHT=").append(height)
    }

    fun buildTileUrl(tileX: Long, tileY: Long, zoom: Int, tileW: Int, tileH: Int): String {
        computeBbox(tileX, tileY, zoom, tileW, tileH, bboxBuffer)
        return buildUrl(bboxBuffer, tileW, tileH)
    }

    fun buildUrl(bbox: GeoBounds, width: Int, height: Int): String {
        val sb = StringBuilder(baseUrl)
        appendBbox(sb, bbox)
        appendSize(sb, width, height)
        // description is getDescription, which returns config.extraParams; it is appended
        // verbatim, with no separator added here.
        if (description != null) sb.append(description)
        return sb.toString()
    }

    init {
        // Validation runs before any part of the URL is assembled.
        config.validate()

        val sb = StringBuilder(config.getMapUrl)

        // with the legacy order the service URL is only terminated with "&"
        if (config.params.contentEquals(legacyOrder)) {
            if (!config.getMapUrl.endsWith("&")) sb.append("&")
        } else {
            if (!config.getMapUrl.endsWith("?") && !config.getMapUrl.endsWith("&") &&
                !config.getMapUrl.endsWith("/")
            ) {
                if (!config.getMapUrl.contains("?")) sb.append("?") else sb.append("&")
            }
        }

        for ((i, wmsParam) in config.params.withIndex()) {
            when (wmsParam) {
                WmsParam.Version -> {
                    appendSeparator(sb, i)
                    sb.append("VERSION=" + config.wmsVersion.versionString)
                }
                WmsParam.Layers -> {
                    appendSeparator(sb, i)
                    sb.append("LAYERS=" + config.layers)
                }
                WmsParam.Styles -> {
                    appendSeparator(sb, i)
                    sb.append("STYLES=" + config.vendorParams)
                }
                WmsParam.Transparent -> {
                    // A skipped parameter still uses up its index, so the next parameter still
                    // gets a separator.
                    if (config.transparent) {
                        appendSeparator(sb, i)
                        sb.append("transparent=TRUE")
                    }
                }

                WmsParam.Service -> {
                    // Not added again when the service URL already carries service=wms in any
                    // letter case.
                    if (!sb.toString().lowercase(Locale.ROOT).contains("service=wms")) {
                        appendSeparator(sb, i)
                        sb.append("SERVICE=WMS")
                    }
                }

                WmsParam.SRS -> {
                    appendSeparator(sb, i)
                    appendSrsParam(sb)
                }

                WmsParam.Request -> {
                    appendSeparator(sb, i)
                    sb.append("REQUEST=GetMap")
                }
                WmsParam.Format -> {
                    appendSeparator(sb, i)
                    sb.append("FORMAT=" + config.imgFormat)
                }
                WmsParam.Exceptions -> {
                    if (config.styles != null) {
                        appendSeparator(sb, i)
                        sb.append("EXCEPTIONS=" + config.styles)
                    }
                }
            }

        }

        // baseUrl and projection are vals assigned only here, so each is set once per instance.
        baseUrl = sb.toString()
        // Throws IllegalStateException from findProjection when no tileProjection is configured
        // and the crs has no known projection, so construction fails.
        projection = resolveProjection(config)
    }

    private fun createUnits(): ResourceHolder {
        return ResourceHolder()
    }

    private fun findProjection(srid: Int): Projection {
        // This crs value returns a WebMercatorProjection directly instead of using the EPSG
        // lookup.
        if (srid == 432623857) {
            return WebMercatorProjection()
        }

        return EpsgProjections.findBySrid(srid)
            ?: throw IllegalStateException("No projection found for $srid")
    }

    private fun resolveProjection(cfg: WmsConfig): Projection {
        return cfg.tileProjection ?: findProjection(cfg.crs)
    }

    /** Compute and fill the corresponding bbox for the given tile. */
    private fun computeBbox(tileX: Long, tileY: Long, zoom: Int, tileW: Int, tileH: Int, bbox: GeoBounds): GeoBounds {
        // For the crs value 432623857 the box is filled in geographic coordinates, otherwise in
        // the projection's own coordinates; both use config.tileSize.
        if (config.crs == 432623857) {
            tileCalculator.fillGeoBBox(tileX, tileY, zoom, projection, bbox, config.tileSize)
        } else {
            tileCalculator.fillProjectedBBox(tileX, tileY, zoom, projection, bbox, config.tileSize)
        }

        return bbox
    }

    companion object {
        /**
         * Define the standard order for the WMS GetMap request parameters.
         */
        val standardOrder = arrayOf(
            WmsParam.Service,
            WmsParam.Request,
            WmsParam.Version,
            WmsParam.SRS,
            WmsParam.Layers,
            WmsParam.Styles,
            WmsParam.Exceptions,
            WmsParam.Format,
            WmsParam.Transparent
        )

        /**
         * Alternative (legacy) order of the WMS GetMap request parameters.
         */
        private val legacyOrder = arrayOf(
            WmsParam.Layers,
            WmsParam.Format,
            WmsParam.Service,
            WmsParam.Version,
            WmsParam.Request,
            WmsParam.Styles,
            WmsParam.SRS
        )
    }

    /**
     * Created on first access only.
     */
    private val units: ResourceHolder by lazy { createUnits() }

    /** The WMS REQUEST parameters to be sent to the WMS server. */
    enum class WmsParam {
        /** Sets the WMS layers. */
        Layers,

        /** Set the image format. */
        Format,

        /** Sets the "SERVICE" parameter */
        Service,

        /** Set the WMS version */
        Version,

        /** Set the REQUEST param. */
        Request,

        /** Set the style and/or vendor params. */
        Styles,

        /** Set the CRS. */
        SRS,

        /** Set the exceptions param. */
        Exceptions,

        /** Set the background transparency. */
        Transparent
    }

    /**
     * Appends a "&" or "?" to the given StringBuilder if the index is greater than 0.
     *
     * @param sb The StringBuilder.
     * @param index The current index of the parameter in the tuple.
     */
    private fun appendSeparator(sb: StringBuilder, index: Int) {
        // Index 0 gets no separator. Otherwise "?" is written when the builder holds none yet, and
        // "&" after that.
        if (index <= 0) return
        var b = sb.indexOf("?") == -1
        if (b) sb.append("?") else sb.append("&")
    }

    private fun appendSrsParam(sb: StringBuilder) {

        val version = config.wmsVersion

        // Version 1.1.1 writes the SRS key and 1.3.0 writes the CRS key.
        when (version) {
            TileSourceType.V1_1_1 -> {
                sb.append("SRS=")
            }
            TileSourceType.V1_3_0 -> {
                sb.append("CRS=")
            }
        }

        when (config.crs) {
            102113 -> sb.append("EPSG:102113")
            900913 -> sb.append("EPSG:900913")
            102100 -> sb.append("EPSG:102100")
            3857 -> sb.append("EPSG:3857")
            // 4326 and 432623857 are written as CRS:84 under version 1.3.0, otherwise as
            // EPSG:4326. Codes not listed fall through to EPSG:<crs>, e.g. 25832 becomes
            // EPSG:25832.
            4326, 432623857 -> when (version) {
                TileSourceType.V1_3_0 -> sb.append("CRS:84")
                else -> sb.append("EPSG:4326")
            }
            else -> sb.append("EPSG:").append(config.crs)
        }
    }
}
