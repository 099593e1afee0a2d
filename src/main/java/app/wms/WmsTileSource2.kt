/*
 * A WMS tile source that picks the layer name for each request from a zoom-to-layer map.
 * fromCapabilities builds that map from the root layer's child layers that carry both scale
 * denominators, while fromZoomsToLayers takes a ready-made map. Both factories set the zoom bounds
 * and replace the config's parameter order with DEFAULT_PARAMS before building the source.
 * formatRange uses the per-zoom layer URL when the map is non-empty and otherwise falls back to
 * the inherited tile URL.
 */
package app.wms

import app.wmts.ScaleUtils
import app.util.AppLog
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

/**
 * A [TileSource] for ogc:WMS servers.
 *
 * This is a variant of [WmsTileSource] that extends by specifying the used layers per zoom level.
 */
class WmsTileSource2(config: WmsConfig) : WmsTileSource(config) {

    private val serviceType = "wms"

    var styles: String? = null
    var zoomsToLayers: Map<Int, String> = HashMap()
        private set
    var maxZoom = -1
        private set


    override fun getDescription(): String? =
        styles

    override fun getSummary(): String =
        serviceType

    override fun formatRange(tileX: Long, tileY: Long, zoom: Int): String? {
        // In both branches, width and height are config.tileSize.
        return if (zoomsToLayers.isNotEmpty())buildLayersUrl(tileX, tileY, zoom, config.tileSize, config.tileSize)  else buildTileUrl(tileX, tileY, zoom, config.tileSize, config.tileSize)
    }

    private fun buildLayersUrl(x: Long, y: Long, zoom: Int, width: Int, height: Int): String? {
        // A zoom with no mapped layer logs a warning and yields null, so that tile gets no request
        // URL.
        val layers = zoomsToLayers[zoom]
        if (layers == null) {
            AppLog.warn("No layer found for zoom level $zoom")
            return null
        }
        // The projected tile bounds are written into the shared bboxBuffer, which appendBbox reads
        // next; this call must come before appendBbox.
        tileCalculator.fillProjectedBBox(x, y, zoom, projection, bboxBuffer, config.tileSize)
        val sb = StringBuilder(this.baseUrl)

        sb.append("&LAYERS=").append(layers)

        appendBbox(sb, bboxBuffer)
        appendSize(sb, width, height)

        return sb.toString()
    }

    private class MinScaleComparator : Comparator<WmsCapabilities.Capability.Layer> {

        fun compareMinScale(o1: WmsCapabilities.Capability.Layer, o2: WmsCapabilities.Capability.Layer): Int {
            // The difference is truncated to Int, so layers whose min scales differ by less than 1
            // compare as equal. For example, 1000.4 and 1000.9 give -0.5, which becomes 0.
            return (o1.getDouble("MinScaleDenominator") - o2.getDouble("MinScaleDenominator")).toInt()
        }

        override fun compare(o1: WmsCapabilities.Capability.Layer, o2: WmsCapabilities.Capability.Layer): Int {
            return compareMinScale(o1, o2)
        }

    }

    companion object FACTORY {

        private val DEFAULT_PARAMS = arrayOf(WmsTileSource.WmsParam.Service, WmsTileSource.WmsParam.Request, WmsTileSource.WmsParam.Version, WmsTileSource.WmsParam.SRS, WmsTileSource.WmsParam.Styles, WmsTileSource.WmsParam.Exceptions, WmsTileSource.WmsParam.Format, WmsTileSource.WmsParam.Transparent)

        /**
         * Factory method to initialize a [WmsTileSource2] from a [WmsCapabilities]
         * object.
         */
        fun fromCapabilities(capsInfo: WmsCapabilities?, crs: Int, imgFormat: String): WmsTileSource2 {
            val capability = capsInfo?.capability
            val rootLayer = capability?.rootLayer
            if (rootLayer?.childLayers.isNullOrEmpty()) {
                throw IllegalArgumentException("WMSCapabilitiesInfo is null or insufficient")
            }

            val zoomsToLayersTemp = HashMap<Int, String>()

            val list = mutableListOf<WmsCapabilities.Capability.Layer>()
            for (child in rootLayer!!.childLayers) {
                if (child.containsDouble("MinScaleDenominator") && child.containsDouble("MaxScaleDenominator")) {
                    list.add(child)
                }
            }

            // After the ascending sort by min scale denominator, a layer with a smaller min scale
            // is handled first and keeps any zoom it shares with later layers.
            Collections.sort(list, MinScaleComparator())


            var minZoom = Int.MAX_VALUE
            var maxZoom = Int.MIN_VALUE
            list.forEachIndexed { index, child ->

                val minScale = child.getDouble("MinScaleDenominator")
                val maxScale = child.getDouble("MaxScaleDenominator")
                // The max scale denominator gives the start zoom zf and the min gives the end zoom
                // zt; if zf > zt, the loop adds no zooms for this layer.
                val zf = ScaleUtils.getZoomLevel(maxScale)
                val zt = ScaleUtils.getZoomLevel(minScale)
                minZoom = min(zf, minZoom)
                maxZoom = max(zt, maxZoom)
                for (z in zf..zt) {
                    // The first layer to claim a zoom keeps it.
                    if (!zoomsToLayersTemp.containsKey(z)) {
                        zoomsToLayersTemp[z] = child.name!!
                    }
                }
            }

            // The layers argument is null, so config.layers becomes an empty string; layer names
            // come only from zoomsToLayers. The version is fixed at 1.3.0.
            val config = WmsConfig(
                    TileSourceType.V1_3_0,
                    capability!!.getMapUrl()!!,
                    crs,
                    null,
                    imgFormat)
            // DEFAULT_PARAMS has no layers entry; buildLayersUrl appends LAYERS itself.
            config.params = DEFAULT_PARAMS

            val result = WmsTileSource2(config)
            result.zoomsToLayers = zoomsToLayersTemp
            result.minZoom = minZoom
            result.maxZoom = maxZoom
            return result
        }

        /**
         * Factory method to initialize a [WmsTileSource2] from a map of zoom levels to layer names.
         */
        fun fromZoomsToLayers(config: WmsConfig, zooms2layers: Map<Int, String>): WmsTileSource2 {

            var minZoom = Int.MAX_VALUE
            var maxZoom = Int.MIN_VALUE
            // For keys {5, 9, 7}, minZoom is 5 and maxZoom is 9. An empty map leaves them at
            // Int.MAX_VALUE and Int.MIN_VALUE.
            for (entry in zooms2layers.entries) {
                val z = entry.key
                minZoom = min(minZoom, z)
                maxZoom = max(maxZoom, z)
            }
            // This changes the caller's config object in place.
            config.params = DEFAULT_PARAMS

            val result = WmsTileSource2(config)
            result.zoomsToLayers = zooms2layers
            result.minZoom = minZoom
            result.maxZoom = maxZoom
            return result
        }
    }
}
