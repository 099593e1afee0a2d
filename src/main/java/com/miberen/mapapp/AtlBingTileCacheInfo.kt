package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.miberen.mapapp.ResourceIds
import app.util.AppLog

/**
 * Base class for Bing maps tile caches.
 *
 */
abstract class AtlBingTileCacheInfo(@StringRes nameResId: Int, localCacheName: String, imgFileExt: String, maxZoom: Int, atlId: String, private var cacheId: String?, private val secure: Boolean) : AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoom, false, atlId) {

    /**
     * This stays null until initTileSource finds a base URL, and getTileUrl returns null until
     * then.
     */
    private var urlBuilder: UrlTileSource.BingTileSource? = null

    /**
     * For a Bing map, a layerName equals a cache id which itself equals an application (kind of) ID.
     * @param layerName An application ID.
     */
    override var layerName: String?
        get() = cacheId
        set(layerName) {
            // Changing the cache id does not rebuild urlBuilder. That happens only in
            // initTileSource.
            cacheId = layerName
        }

    override fun initTileSource() {
        val baseURL = baseUrl
        if (baseURL != null) {
            // The URL suffix comes from the URL helper, so it must be available when this is
            // called.
            urlBuilder = UrlTileSource.BingTileSource(baseUrl!!, getUrlHelper().suffix, true)
        } else
            AppLog.logDebug("AtlBingTileCacheInfo: baseURL is null !!!")
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // This returns null when no tile source was built.
        return urlBuilder?.formatRange(tileX, tileY, zoomLevel)
    }

    /**
     * Bing map for roads.
     *
     */
    class BRoadTC : AtlBingTileCacheInfo(ResourceIds.resBingRoad, "ve_road", ".png", 19, "brd", "cee040e2-a47e-4ac7-a2be-b1a80ae20b41", true)


    /**
     * Bing map for aerial images.
     *
     */
    class BAerialTC : AtlBingTileCacheInfo(ResourceIds.resBingAerial, "ve_aerial", ".jpg", 19, "baerl", "43597635-f557-4c80-a278-c6c421609fcd", true)

    override fun createView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View? {
        /**
         * Bing caches use an edit layout without key fields.
         */
        return inflater.inflate(R.layout.tcedit_nokeys, parent, false)
    }
}
