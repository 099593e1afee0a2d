/*
 * Builds tile URLs for a map layer from a UnitFormatter that is chosen at runtime. loadMetadata
 * asks the web API for the layer's source description and turns it into a builder through
 * TileSourceFactory on an IO thread. The builder is then installed on the main thread. When remote
 * data is disabled, missing or unreachable, the subclass's fallback builder is installed instead.
 * Until a builder is set, getTileUrl returns null and tile size and count are 0. isLoaded starts
 * false and becomes true once loading ends, whether or not a builder was found.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Tile layer whose URL builder is configured from layer metadata fetched at runtime,
 * with an optional fallback builder provided by subclasses.
 */
abstract class AbstractCachedTileLayer(
    minZoomLevel: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    open val atlId: String,
    oobTileAssetName: String = "tile_oob_white_256.png"
) : OutOfBoundsTileLayer("", minZoomLevel, localCacheName, imgFileExt, maxZoomLevel) {

    /**
     * Null until loadMetadata installs a builder; tile geometry and URL building both read it, so
     * they report 0 or null until then.
     */
    protected var urlBuilder: UnitFormatter? = null
    /**
     * When false, loadMetadata skips the web request and goes straight to getFallbackBuilder.
     */
    protected var remoteMetadata: Boolean = true

    init {
        setOobTileAsset(oobTileAssetName)
        // The layer counts as not loaded until loadMetadata reaches its end, on any of its paths.
        isLoaded = false
    }

    override fun getTileSizeForZoom(zoom: Int): Int {
        return urlBuilder?.getIdForIndex(zoom) ?: 0
    }

    override fun getTileCountForZoom(zoom: Int): Int {
        return urlBuilder?.getIndexForId(zoom) ?: 0
    }

    /**
     * Returns the URL builder to use when remote metadata is disabled or unavailable.
     */
    protected open fun getFallbackBuilder(): UnitFormatter? {
        // Default is no fallback, so missing, invalid or unreachable remote data leaves urlBuilder
        // null and reports a retryable error instead.
        return null
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val builder = urlBuilder ?: return null
        // Tiles outside the layer's bounds get no URL, the same as when no builder is set yet.
        if (!isTileInBounds(x, y, zoom)) {
            return null
        }

        // Passing the result through withTilesBase applies the TILES_BASE_PROPERTY override to
        // every URL this layer builds.
        return withTilesBase(builder.formatRange(x, y, zoom))
    }

    override fun loadMetadata(ctx: Context, callback: TiledMapLayer.TileLayerListener): Boolean {
        // Without a network the layer is marked loaded at once and the listener gets a retry error
        // before this method returns; it still returns true.
        if (!WebApiClient.isNetworkAvailable(ctx)) {
            isLoaded = true
            callback.onError(this, TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        // The request runs on Dispatchers.IO inside a main-thread coroutine, so the listener calls
        // and the writes to urlBuilder and isLoaded below happen on the main thread; this method
        // returns true before loading ends.
        CoroutineScope(Dispatchers.Main).launch {
            // Written inside the IO block; withContext suspends this coroutine until that block
            // finishes, so the value is settled before it is read below.
            var fallbackBuilder: UnitFormatter? = null
            val builder = withContext(Dispatchers.IO) {
                try {
                    if (!remoteMetadata) {
                        fallbackBuilder = getFallbackBuilder()
                        return@withContext null
                    }

                    val query = WebApiClient.buildLayerQuery(ctx, atlId)
                    val data = WebApiClient.fetchString(ctx, query)
                    // No response: use the subclass fallback if there is one, otherwise report a
                    // retryable error.
                    if (data == null) {
                        fallbackBuilder = getFallbackBuilder()
                        if (fallbackBuilder == null) {
                            withContext(Dispatchers.Main) { callback.onError(
                                this@AbstractCachedTileLayer,
                                TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_NETWORK_RETRY,
                                null
                            ) }
                        }
                        return@withContext null
                    }

                    val root = JSONObject(data)
                    // A response that WebApiClient does not accept as a valid result is handled
                    // the same way as no response.
                    if (!WebApiClient.hasValidResult(root)) {
                        fallbackBuilder = getFallbackBuilder()
                        if (fallbackBuilder == null) {
                            withContext(Dispatchers.Main) { callback.onError(
                                this@AbstractCachedTileLayer,
                                TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_NETWORK_RETRY,
                                null
                            ) }
                        }
                        return@withContext null
                    }

                    // The file is handed to TileSourceFactory, which passes it on to the WMTS
                    // loader; without a name the load ends with no builder.
                    val metadataFileName = getMetadataFileName() ?: return@withContext null
                    val cacheDir = AppHelper.getBaseCacheDir(ctx)
                    TileSourceFactory.fromJson(root, File(cacheDir, metadataFileName))
                } catch (jsonEx: JSONException) {
                    withContext(Dispatchers.Main) { callback.onError(
                        this@AbstractCachedTileLayer,
                        TiledMapLayer.TileLayerListener.TileLayerError.ERR_UNKNOWN,
                        null
                    ) }
                    null
                } catch (e: ConnectException) {
                    fallbackBuilder = getFallbackBuilder()
                    if (fallbackBuilder == null) {
                        withContext(Dispatchers.Main) { callback.onError(
                            this@AbstractCachedTileLayer,
                            TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_NETWORK_RETRY,
                            null
                        ) }
                    }
                    null
                } catch (t: Exception) {
                    withContext(Dispatchers.Main) { callback.onError(
                        this@AbstractCachedTileLayer,
                        TiledMapLayer.TileLayerListener.TileLayerError.ERR_UNKNOWN,
                        null
                    ) }
                    null
                }
            }

            // A fetched builder wins over a fallback. A fallback is installed and also reported to
            // the listener as ERR_NO_TILESERVER_URL_USING_FALLBACK.
            if (builder != null) {
                urlBuilder = builder
                isUsingFallback = false
                callback.onBuilderReady(this@AbstractCachedTileLayer, builder.getName())
            } else if (fallbackBuilder != null) {
                urlBuilder = fallbackBuilder
                isUsingFallback = true
                callback.onError(
                    this@AbstractCachedTileLayer,
                    TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_TILESERVER_URL_USING_FALLBACK,
                    "Using fallback URL Builder"
                )
            }
            // Set on every path, including the one where neither builder was found.
            isLoaded = true
        }

        return true
    }

    companion object {
        /**
         * System property that, when set (e.g. "http://127.0.0.1:8089"), replaces the scheme, host and port
         * of the tile URLs the layers build from their URL templates. Unset: the URLs are left as they are.
         */
        const val TILES_BASE_PROPERTY = "mapapp.tiles.base"

        /**
         * @return the given tile URL with its scheme and host (and port) taken from [TILES_BASE_PROPERTY] if set.
         */
        fun withTilesBase(url: String?): String? = UrlTemplates.withBase(url, TILES_BASE_PROPERTY)
    }
}
