/*
 * Base tile-cache description for layers whose tile URL comes from a TileServerLoader. prepare
 * asks the loader for a URL, and createTileSource builds a formatter from it, using the
 * constructor's fallback URL when the loader has none. getTileUrl only delegates to the stored
 * source and returns null while it is unset. So initTileSource, or onLoadError once the loader
 * holds a URL, must run before any tile URL appears. Nested subclasses fix the label, cache
 * folder, zoom range and layer-name key, and some replace the source, URL or attribution items.
 * The file also holds a layer that re-derives tile indices through a Web Mercator round trip, the
 * index math it uses, and an OSM layer with its legend and attribution view.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import markers.MapLayerMarker
import com.miberen.mapapp.LayerMenuItem.AnnotatedMenuItem
import com.miberen.mapapp.LayerMenuItem
import com.miberen.mapapp.LayerMenuItem.LinkMenuItem
import com.miberen.mapapp.LayerMenuItem.TextMenuItem
import app.resources.ResourceIdsH
import app.route.DoublePoint
import com.miberen.mapapp.R.id as ResIds
import app.map.tile.WebMercatorProjection
import app.util.AppLog
import app.util.HtmlHelper
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

abstract class AtlTileCacheInfo : TiledMapLayer, TileCacheInfo {

    /**
     * Creates an overlay with an explicit fallback URL, passing overlay true on to the next
     * constructor, which adds hires false.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        cfgId: String,
        baseUrl: String?
    ) : this(labelResId, localCacheName, imgFileExt, maxZoomLevel, true, cfgId, baseUrl)

    /**
     * Passes hires false on to the primary constructor. baseUrl defaults to null, and then only
     * the loader can supply a tile URL.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        overlay: Boolean,
        cfgId: String,
        baseUrl: String? = null
    ) : this(
        labelResId,
        localCacheName,
        imgFileExt,
        maxZoomLevel,
        overlay,
        false,
        cfgId,
        baseUrl
    )

    /**
     * Fixes the tile size at 256 and passes an empty string as the first superclass argument. The
     * loader is built with the fallback URL and getAtlId(). Because getAtlId is open, an override
     * would run before the subclass's own properties are initialised.
     */
    constructor(
        labelResourceID: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        isOverlay: Boolean,
        hires: Boolean,
        atlId: String,
        baseUrl: String?
    ) : super(
        "",
        labelResourceID,
        localCacheName,
        imgFileExt,
        maxZoomLevel,
        256,
        isOverlay,
        hires
    ) {
        this.atlId = atlId
        this.baseUrl2 = baseUrl
        this.urlHelper = TileServerLoader(this, getAtlId(), baseUrl)
        enabled = true
    }

    private val atlId: String
    private val baseUrl2: String?
    private var tileSource: UnitFormatter? = null
    private var urlHelper: TileServerLoader
    protected var enabled: Boolean

    protected fun getUrlHelper(): TileServerLoader {
        return urlHelper
    }

    /**
     * @return - a new tile source or null
     */
    protected open fun createTileSource(): UnitFormatter? {
        // The loader's URL takes precedence over the constructor's fallback. If both are null,
        // this logs and returns null, and getTileUrl keeps returning null.
        val baseUrlStr = urlHelper.tileUrl ?: baseUrl2
        if (baseUrlStr != null) {
            return TileSourceFactory.createSource("osm", baseUrlStr)
        }

        AppLog.logDebug("AtlTileCacheInfo: baseURL is null !!!")
        return null
    }

    open fun getAtlId(): String {
        return atlId
    }

    override var isOverlay: Boolean
        get() = urlHelper.isPending
        set(value) {
            super.isOverlay = value
        }

    override fun initTileSource() {
        tileSource = createTileSource()
    }

    fun getTileSource(): UnitFormatter? {
        return tileSource
    }

    /**
     * A null file name from getTileFileNameFor becomes an empty path.
     */
    override fun buildTileFilePath(tileX: Long, tileY: Long, zoom: Int): String {
        return getTileFileNameFor(tileX, tileY, zoom) ?: ""
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return tileSource?.formatRange(tileX, tileY, zoom)
    }

    override fun prepare(ctx: Context, callback: TiledMapLayer.TileLayerListener): Boolean {
        return urlHelper.requestTileUrl(ctx, callback)
    }

    /**
     * Rebuilds the source only when the loader currently holds a non-blank URL. Otherwise the
     * existing source stays.
     */
    override fun onLoadError(errMsg: String) {
        val tileUrl = urlHelper.tileUrl
        if (tileUrl != null && !tileUrl.isBlank()) {
            tileSource = createTileSource()
        }
    }

    fun setTileSource(tileSource: UnitFormatter?) {
        this.tileSource = tileSource
    }

    /**
     * Overlay base whose createTileSource reads only the loader's URL, not the fallback, and
     * passes apiKey as the second OsmTileSource argument. With no loader URL it logs and returns
     * null.
     */
    abstract class UrlTileCacheInfo protected constructor(
        labelResourceID: Int,
        localCacheName: String,
        maxZoomLevel: Int,
        atlId: String,
        key: String?,
        fallbackUrl: String
    ) : AtlTileCacheInfo(
        labelResourceID,
        localCacheName,
        ".png",
        maxZoomLevel,
        true,
        false,
        atlId,
        fallbackUrl
    ) {

        private var cacheKey: String? = key

        protected override fun createTileSource(): UnitFormatter? {
            val baseUrlStr = getUrlHelper().tileUrl
            if (baseUrlStr != null) {
                return UrlTileSource.OsmTileSource(baseUrlStr, apiKey)
            }

            AppLog.logDebug("AtlTileCacheInfo: baseURL is null !!!")
            return null
        }

        /**
         * Decoded again on every access. A DecodeException is logged and not rethrown.
         */
        private val apiKey: String
            get() {
                return try {
                    KeyDecoder.decode("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void")!!
                } catch (e: KeyDecoder.DecodeException) {
                    AppLog.logErrorTagged(e)
                    ""
                }
            }

    }

    /**
     * The three UrlTileCacheInfo subclasses differ only in label, cache folder, fallback URL,
     * layer-name key and the single attribution text item they list.
     */
    class OCMTCInfo : UrlTileCacheInfo(
        ResourceIdsH.opencycleLabel,
        "OpenCycle",
        18,
        "tfOcm",
        "6a73b6a7-f74a-494e-9d27-3e76ce1e7bf8",
        "https://tile.thunderforest.com/cycle"
    ) {
        private var cacheKey: String? = "706b027c-e80f-4b68-855f-3e4df994c04c"

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
            return listOf(TextMenuItem(ctx.getString(ResourceIdsH.ocmAttributionLabel)))
        }
    }

    class OutdoorsTCInfo : UrlTileCacheInfo(
        ResourceIdsH.outdoorsLabel,
        "TfOutdoors",
        18,
        "tfOutd",
        "929aa626-507f-44b3-8067-77c82fd803c6",
        "https://tile.thunderforest.com/outdoors"
    ) {

        private var cacheKey: String? = "c18a1c99-aef6-4a1c-99f7-3332e5c933ec"

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
            return listOf(TextMenuItem(ctx.getString(ResourceIdsH.outdoorsAttributionLabel)))
        }
    }

    class LandscapeTCInfo : UrlTileCacheInfo(
        ResourceIdsH.landscapeLabel,
        "TFLandscape",
        18,
        "tfLS",
        "f4cbc1fe-3ad8-4e75-9b0e-1757bc49c6c2",
        "https://tile.thunderforest.com/landscape/"
    ) {

        private var cacheKey: String? = "7515439c-4f93-4f52-909c-f92f38c2be9e"

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
            return listOf(
                TextMenuItem(ctx.getString(ResourceIdsH.landscapeAttributionLabel))
            )
        }

    }

    /**
     * Uses the six-argument constructor, so it is an overlay with a fallback URL and a zoom cap of
     * 15.
     */
    class OpenTopoMapsTileCacheInfo :
        AtlTileCacheInfo(
            ResourceIdsH.opentopomapLabel,
            "OpenTopoMap",
            ".png",
            15,
            "otm",
            "https://tile.opentopomap.org/"
        ) {

        private var cacheKey: String? = "826de579-6bfb-4d17-997d-fcf120b809c2"

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        /**
         * Reads only the loader's URL and never the fallback. The URL must already be loaded,
         * because a null value makes !! throw NullPointerException. The second OsmTileSource
         * argument is the .png extension here.
         */
        override fun createTileSource(): UnitFormatter {
            val baseUrlStr = getUrlHelper().tileUrl!!
            return UrlTileSource.OsmTileSource(baseUrlStr, ".png")
        }

        override fun getTileSourceInfo(ctx: Context): TiledMapLayer.TileSourceInfo {
            return TiledMapLayer.TileSourceInfo(ResourceIdsH.opentopomapAttributionLabel)
        }

        /**
         * One menu item pairs the attribution info from getTileSourceInfo with the usage section
         * of the project's about page.
         */
        override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
            return listOf(
                AnnotatedMenuItem(
                    getTileSourceInfo(ctx),
                    "https://opentopomap.org/about#verwendung"
                )
            )
        }
    }

    /**
     * Hi-res overlay with no fallback URL, so its tiles depend entirely on the loader providing
     * one.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(ResourceIdsH.hillshadingLabel, "HillshadingV3", ".png", 15, true, true, "atlhll", null) {

        private var cacheKey: String? = "6e90d392-5a6a-45d2-9b7d-65b305f5798c"

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }
    }

    class AtlContourLinesOverlay : AtlTileCacheInfo(ResourceIdsH.contourLinesLabel, "olConourLines", ".png", 14, true, true, "atlOlCl", null) {

        private var cacheKey: String? = "5fbe7005-ea58-4876-8d64-7d39d04c66d6"

        init {
            // Together with the maximum of 14 passed to the constructor, this limits tiles to zoom
            // 9 through 14.
            minZoomLevel = 9
        }

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

    }

    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo {

        private var cacheKey: String? = "81542d00-ac56-4695-9810-cbbde86d1d68"

        constructor() : super(
            ResourceIdsH.openSeaMapLabel,
            "OpenSeaMap",
            ".png",
            17,
            "oseam",
            "https://tiles.openseamap.org/seamark/"
        ) {
            // Zoom range 11 through 17. The layer is marked transparent so lower layers can show
            // through.
            minZoomLevel = 11
            isTransparent = true
        }

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        /**
         * Returns null when no source has been created yet. Otherwise the attribution value is
         * appended straight after the formatted URL.
         */
        override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
            val url = super.getTileUrl(tileX, tileY, zoom)
            url ?: return null
            return StringBuilder(url).append(attribution).toString()
        }

        override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
            return listOf(LinkMenuItem("http://map.openseamap.org/legend.php?page=harbour"))
        }
    }

    @MapLayerMarker
    class WazeRoadsMapLayer : TiledMapLayer {

        private var cacheKey: String? = "3e52ecc5-45d1-4c1e-9390-abfc7a778984"
        private val tileSource: UrlTileSource.OsmTileSource

        private val tileGrid: WebMercatorProjection = WebMercatorProjection()
        /**
         * Scratch point that tileToLonLat fills on every getTileUrl call.
         */
        private val tileCoordinate = DoublePoint()

        constructor() : super(
            "https://worldtiles1.waze.com/tiles",
            ResourceIdsH.wazeRoadsLabel,
            "waze_roads",
            ".png",
            20
        ) {
            isOverlay = false
            this.tileSource = UrlTileSource.OsmTileSource(baseUrl!!, ".png")
        }

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        /**
         * Converts the tile indices to a longitude and latitude on a 256-pixel Web Mercator grid,
         * turns that point back into indices with TileMath, and only then formats the URL.
         */
        override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
            tileGrid.tileToLonLat(tileX, tileY, zoom, 256, this.tileCoordinate)
            val intzX = TileMath.lonToTileX(tileCoordinate.x, zoom)
            val intzY = TileMath.latToTileY(tileCoordinate.y, zoom)
            return tileSource.formatRange(intzX, intzY, zoom)
        }

        override fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
            return inflater.inflate(ResourceIdTable.wazeLayerInfo, container,false)
        }
    }

    /**
     * Slippy-map index math: longitude maps linearly to 2^zoom columns, and latitude goes through
     * the Mercator log-tangent formula to 2^zoom rows.
     */
    object TileMath {

        /**
         * Converts a longitude to a tile X index
         *
         * @param lon   the longitude to convert
         * @param zoom  the zoom to calculate the tile X index at
         * @return      the tile X index
         */
        fun lonToTileX(lon: Double, zoom: Int): Long {
            // For example, longitude 0 at zoom 1 gives (π + 0) / 2π · 2 = 1, and longitude −180
            // gives 0. Longitude 180 gives 2^zoom, so only −180 ≤ lon < 180 lands in columns 0
            // through 2^zoom − 1.
            return floor(((lon * (Math.PI / 180.0)) + Math.PI) / (2.0 * Math.PI) * 2.0.pow(zoom.toDouble())).toLong()
        }

        /**
         * Converts a latitude to a tile Y index
         *
         * @param lat   the latitude to convert
         * @param zoom  the zoom to calculate the tile Y index at
         * @return      the tile Y index
         */
        fun latToTileY(lat: Double, zoom: Int): Long {
            // At the equator, zoom 1 gives 2/2 − ln(0 + 1) · (2 / 2π) = 1. North of the equator
            // the log term is positive, so row numbers fall toward the top of the map.
            val lat_rad = lat * (PI / 180.0)
            return floor(2.0.pow(zoom.toDouble()) / 2 - ln(tan(lat_rad) + 1 / cos(lat_rad)) * (2.0.pow(zoom.toDouble()) / (2 * PI))).toLong()
        }
    }

    /**
     * OSM Mapnik tiles
     */
    class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo {
        companion object

        private var cacheKey: String? = "0db817f1-0e3d-4696-a3e3-afefcfaacfc0"

        /**
         * Overlay true, hires false and no fallback URL, so the base createTileSource can only use
         * the loader's URL.
         */
        constructor() : super(
            ResourceIdsH.osmMapnikLabel,
            "OsmMapnik",
            ".png",
            18,
            true,
            false,
            "osm",
            null
        ) {
        }

        override var layerName: String?
            get() = cacheKey
            set(name) {
                this.cacheKey = name
            }

        override fun getOverlayTiles(ctx: Context): List<LayerMenuItem> {
            return LegendBuilder().buildLegend(ctx)
        }

        override fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater) : View {
            return AttributionViewBuilder().inflate(ctx, container, inflater)
        }

        class LegendBuilder {

            fun buildLegend(ctx: Context): List<LayerMenuItem> {
                return listOf(
                    TextMenuItem(
                        ctx.getString(ResourceIdsH.osmCopyrightLabel),
                        "https://openstreetmap.org/copyright"
                    )
                )
            }
        }

        class AttributionViewBuilder {

            fun inflate(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View {

                val v = inflater.inflate(ResourceIdTable.osmLayerInfo, parent, false)

                val tvData: TextView = v.findViewById(ResIds.copyrightText)
                tvData.text = "\u00A9 OpenStreetMap"

                val tv: TextView = v.findViewById(ResIds.termsText)
                tv.apply {
                    text = HtmlHelper.run { "<a href=\"https://openstreetmap.org/copyright\">(Terms)</a>".fromHtml() }
                    isClickable = true
                    movementMethod = LinkMovementMethod.getInstance()
                }

                return v
            }
        }
    }
}
