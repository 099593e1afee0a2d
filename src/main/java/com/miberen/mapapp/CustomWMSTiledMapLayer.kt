/*
 * Turns a WMS server into a tiled layer by building one GetMap URL per tile that lies inside the
 * layer's bounds. initialize requires a WmsInitConfig and takes everything from its
 * WmsLayerParams: a WmsConfig and then a WmsTileSource are built from it, and only after that is
 * the layer marked ready. WmsLayerParams is a plain record of the server settings, and it
 * round-trips through JSON via toJsonString and FACTORY.parse. When the capabilities URL and the
 * layer names are known, getOverlayTiles offers a legend fragment.
 */
package com.miberen.mapapp

import android.content.Context
import app.route.GeoBounds
import app.util.AppLog
import app.wms.WmsConfig
import app.wms.WmsLegendFragment
import app.wms.WmsTileSource
import app.wms.WmsUtil
import com.miberen.mapapp.model.BBox84
import org.json.JSONException
import org.json.JSONObject

/**
 * Generic WMS based tile map layer
 */
open class CustomWMSTiledMapLayer : OutOfBoundsTileLayer() {

    /**
     * capsUrl and layerNames are assigned only in initialize, so getOverlayTiles returns null
     * until it has run.
     */
    private var capsUrl: String? = null
    private var urlBuilder: WmsTileSource? = null
    private var layerNames: String? = null
    /**
     * Starts as the whole world; initialize replaces it with the params' bBox84 through
     * applyBounds.
     */
    override var bounds = BBox84.world()

    init {
        // Stays false until initialize has built urlBuilder.
        ready = false
    }

    override fun getBoundingBox() = bounds

    override fun applyBounds(value: BBox84) {
        bounds = value
    }

    fun getLayerNames() = layerNames

    fun getUrlBuilder() = urlBuilder

    fun setUrlBuilder(value: WmsTileSource?) {
        this.urlBuilder = value
    }

    /**
     * Tiles outside the bounds return null without touching the builder; null is also returned
     * while urlBuilder is unset. Width and height both come from tileSizeOverride, so each request
     * is for a square image.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoom: Int): String? {
        if (!isTileInBounds(tx, ty, zoom)) {
            return null
        }

        val wmsUrl = urlBuilder?.buildTileUrl(tx, ty, zoom, tileSizeOverride, tileSizeOverride)

        AppLog.d("wmsUrl: $wmsUrl")
        return wmsUrl
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorReport: MessageLog?) {
        // The type check throws IllegalArgumentException before super.initialize runs, so a wrong
        // config leaves the layer unready and without a builder.
        require(initConfig is WmsInitConfig) { "initConfig must be of type WMSTCInitConfig!!"}
        super.initialize(ctx, initConfig, errorReport)

        val extra = initConfig.addWMSExtra

        // WmsInitConfig defaults tileSize to 256, so requests are 256 by 256 pixels unless the
        // caller passes another size.
        tileSizeOverride = initConfig.tileSize
        applyBounds(extra.bBox84)
        val cfg = WmsConfig.FACTORY.create(
            extra.wmsVersion,
            extra.getMapUrl,
            extra.crsType,
            extra.layerNames,
            extra.imgFormat,
            extra.styles
        )
        // The factory's create call takes no transparency argument, so the flag is copied onto the
        // config afterwards.
        cfg.transparent = extra.transparent

        this.capsUrl = extra.capsUrl
        this.layerNames = extra.layerNames
        urlBuilder = WmsTileSource(cfg)
        // ready is set last, once urlBuilder exists, so getTileUrl has a builder whenever the
        // layer reports ready.
        ready = true
    }

    override fun getTileFileNameFor(tileX: Long, tileY: Long, zoomLevel: Int): String {
        val localName = super.getTileFileNameFor(tileX, tileY, zoomLevel)
        AppLog.d("wmsLocalName: $localName")
        return localName
    }

    override fun getOverlayTiles(ctx: Context): List<LayerMenuItem>? {
        val capsUrl = this.capsUrl ?: return null
        val layerNames = this.layerNames ?: return null

        // Only the first name returned by splitLayers gets a legend.
        return listOf(
            WmsLegendFragment(
                capsUrl,
                WmsUtil.splitLayers(layerNames).first()!!
            )
        )
    }

    /**
     * A small helper class holding some misc data to get a WMS layer setup.
     */
    class WmsLayerParams(
        val wmsVersion: String,
        val crsType: Int,
        val capsUrl: String?,
        val getMapUrl: String,
        var layerNames: String,
        val styles: String,
        val imgFormat: String,
        val projBounds: GeoBounds,
        val bBox84: BBox84
    ) : TitledItem() {
        /**
         * transparent is not a constructor parameter; it is set later by setOverlay or by parse.
         */
        var transparent = false

        private var cacheName: String? = null

        /** Set the name of the local tile cache of the new layer. */
        fun setCacheName(name: String?) {
            cacheName = name
        }

        fun getLocalCacheName(): String? = cacheName

        /** An overlay layer asks the server for transparent images. */
        fun setOverlay(overlay: Boolean) {
            transparent = overlay
        }

        @Throws(JSONException::class)
        fun toJsonString(): String {
            // When capsUrl is null its key is omitted, and parse maps the absent key back to null;
            // bounds are nested as their own serialized strings.
            val jo = JSONObject()
            jo.put("wmsVersion", wmsVersion)
            jo.put("crsType", crsType)
            capsUrl?.let {
                jo.put("capsUrl", capsUrl)
            }
            jo.put("getMapUrl", getMapUrl)
            jo.put("layerNames", layerNames)
            jo.put("styles", styles)
            jo.put("imgFormat", imgFormat)
            jo.put("transparent", transparent)
            jo.put("projBounds", projBounds.serialize())
            jo.put("bbox84", bBox84.toSerializedString())
            return jo.toString()
        }

        companion object FACTORY {
            fun parse(extraStr: String?): WmsLayerParams? {
                // Returns null on null input, on a missing required key, on unparseable projBounds
                // or on any JSONException, which is logged. projBounds and bbox84 get no has
                // check, so if either is missing, getString throws and the result is null.
                if (extraStr == null) return null

                try {
                    val jo = JSONObject(extraStr)
                    if (!jo.has("wmsVersion")) return null
                    if (!jo.has("crsType")) return null
                    if (!jo.has("layerNames")) return null
                    if (!jo.has("getMapUrl")) return null
                    if (!jo.has("imgFormat")) return null

                    val projBounds = GeoBounds.parse(jo.getString("projBounds")) ?: return null
                    val wmsVersion = jo.getString("wmsVersion")
                    val crsType = jo.getInt("crsType")
                    val capsUrl = if (jo.has("capsUrl")) jo.getString("capsUrl") else null
                    val getMapUrl = jo.getString("getMapUrl")
                    val layerNames = jo.getString("layerNames")
                    // An absent styles key gives an empty string, and an absent transparent key
                    // leaves the flag false.
                    val styles = if (jo.has("styles")) jo.getString("styles") else ""
                    val imgFormat = jo.getString("imgFormat")
                    val bbox = BBox84.fromSerializedString(jo.getString("bbox84"))

                    return WmsLayerParams(
                        wmsVersion,
                        crsType,
                        capsUrl,
                        getMapUrl,
                        layerNames,
                        styles,
                        imgFormat,
                        projBounds,
                        bbox
                    ).apply {
                        if (jo.has("transparent")) transparent = jo.getBoolean("transparent")
                    }
                } catch (e: JSONException) {
                    AppLog.e(e)
                }

                return null
            }
        }
    }

    /**
     * The GetMap URL from the params doubles as the base URL handed to LayerConfig.
     */
    class WmsInitConfig(
        val addWMSExtra: WmsLayerParams,
        label: String,
        localCacheName: String,
        fileExtension: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int = 256,
        protectedFlag: Boolean = false
    ) : TiledMapLayer.LayerConfig(
        addWMSExtra.getMapUrl,
        label,
        localCacheName,
        fileExtension,
        minZoom,
        maxZoom,
        tileSize,
        true,
        protectedFlag)
}
