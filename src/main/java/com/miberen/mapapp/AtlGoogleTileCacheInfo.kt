/*
 * Base for three fixed non-overlay layers (terrain, road and satellite). Each one builds a tile
 * URL by appending x, y and z query parameters straight onto baseUrl, and can also add the device
 * language. Each subclass supplies its own zoom cap, file extension, config id and layer-name key.
 * isNotReady always reports true, and the info view is a fixed layout inflated without attaching
 * it to the parent.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.ResourceIdsH
import java.util.Locale

abstract class AtlGoogleTileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    cfgId: String,
    key: String?,
    private val includeLanguage: Boolean
) : AtlTileCacheInfo(
    labelResId,
    localCacheName,
    imgFileExt,
    maxZoomLevel,
    false,
    cfgId
) {

    class GTerrTC : AtlGoogleTileCacheInfo(
        ResourceIdsH.googleTerrainLabel,
        "gterrain",
        ".jpg",
        15,
        "gtr",
        "757ab9de-1c84-4e52-b988-adadeb26a85d",
        true
    )

    class GRoadTC : AtlGoogleTileCacheInfo(
        ResourceIdsH.googleRoadLabel,
        "groad",
        ".png",
        17,
        "grd",
        "705a0177-df9c-444a-b842-ad8fe5d67daa",
        true
    )

    /**
     * The only variant that passes includeLanguage false, so its URLs carry no hl parameter.
     */
    class GSatTC : AtlGoogleTileCacheInfo(
        ResourceIdsH.googleSatelliteLabel,
        "gsat",
        ".jpeg",
        19,
        "gst",
        "15f73a31-979b-48c5-b632-97afb94c182b",
        false
    )

    /**
     * Read once when the instance is built, so a later change of the default locale does not reach
     * existing layers.
     */
    private val language: String = Locale.getDefault().language
    private var cacheKey: String? = key
    private val notReady = true

    override val isNotReady: Boolean
        get() = notReady

    override var layerName: String?
        get() = cacheKey
        set(name) {
            this.cacheKey = name
        }

    /**
     * Returns null when baseUrl is missing. Since x= is appended directly, any separator has to be
     * part of baseUrl already. For example, tile 3, 5 at zoom 4 with language en appends
     * x=3&y=5&z=4&hl=en.
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        val baseURL = baseUrl ?: return null
        val sb = StringBuilder(baseURL)
        sb.append("x=").append(tileX).append("&y=").append(tileY).append("&z=").append(zoom)
        if (includeLanguage) {
            sb.append("&hl=").append(language)
        }
        return sb.toString()
    }

    override fun createView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View {
        return ViewFactory().inflateView(ctx, group, inflater)
    }

    class ViewFactory {

        fun inflateView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View {
            return inflater.inflate(ResourceIdTable.googleLayerInfo, group, false)
        }
    }
}
