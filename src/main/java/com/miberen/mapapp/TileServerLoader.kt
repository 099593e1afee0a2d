/*
 * Finds the tile server URL for a TiledMapLayer by sending its layer ids to WebApiClient, and
 * reports the outcome through a TileLayerListener. requestTileUrl first checks the network, then
 * queries asynchronously. On success the first result sets tileUrl, suffix and the layer's
 * baseUrl, and every result is kept. An empty result, a JSON error or a sign-in failure all go
 * through fallbackOrFail. That method uses fallbackUrl when one is given and reports an error
 * otherwise. isPending becomes false only on success or when the fallback is used.
 */
package com.miberen.mapapp

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import app.util.ErrorFormatter

/**
 * Queries the tile server URL(s) for a [TiledMapLayer].
 */
class TileServerLoader private constructor(private val layer: TiledMapLayer, private val layerIds: Array<String>, private val fallbackUrl: String?) {

    /**
     * Never cleared, so repeated successful requests keep appending to it.
     */
    private val results: MutableList<TileServerInfo> = ArrayList()
    var tileUrl: String? = null
        private set
    var suffix: String? = null
        private set
    var isPending = true
        private set

    /**
     * Convenience form for a single layer id.
     */
    constructor(tcInfo: TiledMapLayer, atlLayerId: String, fallbackUrl: String?) : this(tcInfo, arrayOf(atlLayerId), fallbackUrl)

    /**
     * With a fallback, the layer uses it, isPending clears, and the error code says the fallback
     * is in use. Without one, isPending stays true. A TileCacheInfo layer is told about the error
     * in both cases.
     */
    private fun fallbackOrFail(listener: TiledMapLayer.TileLayerListener, errMsg: String) {
        if (fallbackUrl != null) {
            tileUrl = fallbackUrl
            layer.baseUrl = fallbackUrl
            isPending = false
            listener.onError(layer, TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_TILESERVER_URL_USING_FALLBACK, errMsg)
        } else {
            listener.onError(layer, TiledMapLayer.TileLayerListener.TileLayerError.ERR_UNKNOWN, errMsg)
        }
        if (layer is TileCacheInfo) {
            (layer as TileCacheInfo).onLoadError(errMsg)
        }
    }

    /**
     * Always returns true. The outcome arrives later through the listener, not through the return
     * value.
     */
    fun requestTileUrl(ctx: Context, listener: TiledMapLayer.TileLayerListener): Boolean {
        val client = WebApiClient
        if (!client.isNetworkAvailable(ctx)) {
            // No query is sent, and isPending stays true so that the caller can retry.
            listener.onError(layer, TiledMapLayer.TileLayerListener.TileLayerError.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        // The spread passes the id array as varargs.
        @Suppress("SpreadOperator") val query = client.buildLayerQuery(ctx, *layerIds)
        client.queryAsync(ctx, query,
            { json ->
                try {
                    val result = json.getJSONArray("result")
                    if (result.length() > 0) {
                        for (i in 0 until result.length()) {
                            val resObj = result.getJSONObject(i)
                            val serverUrl = resObj.getString("tsUrl")
                            // The suffix is optional and is null when the JSON object has no
                            // "suffix" field.
                            val suffix = if (resObj.has("suffix")) {
                                resObj.getString("suffix")
                            } else null

                            // Only the first entry sets the active URL. For example, with three
                            // results tileUrl comes from index 0 while results gains three
                            // entries.
                            if (i == 0) {
                                tileUrl = serverUrl
                                layer.baseUrl = serverUrl
                                this.suffix = suffix
                            }
                            results.add(TileServerInfo(resObj, serverUrl, suffix))
                        }

                        // Runs after baseUrl is set, so the tile source is built with the new URL.
                        if (layer is TileCacheInfo) {
                            (layer as TileCacheInfo).initTileSource()
                        }
                        isPending = false
                        listener.onLayerLoadedOk(layer, null)
                    } else {
                        fallbackOrFail(listener, ctx.getString(R.string.request_failed))
                    }
                } catch (e: JSONException) {
                    fallbackOrFail(listener, ErrorFormatter.getErrorMessage(e))
                }
            },
            object : SignInListener {
                override fun onSignInFailed(errorCode: SignInListener.SignInError, msg: String?) {
                    // A null message from sign-in is replaced with the generic request-failed
                    // text.
                    val errMsg = msg ?: ctx.getString(R.string.request_failed)
                    fallbackOrFail(listener, errMsg)
                }
            })
        return true
    }

    /**
     * Keeps the raw JSON of one server entry together with the URL and suffix parsed from it.
     */
    class TileServerInfo(
        /** From JSON fetched extended information of the tile server. */
        private val result: JSONObject,
        /** The base URL for this tile server. */
        @Suppress("UNUSED") private val baseUrl: String,
        /** A suffix for this specific tile server. */
        @Suppress("UNUSED") private val suffix: String?
    )
}
