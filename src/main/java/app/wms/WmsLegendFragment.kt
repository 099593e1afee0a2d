/*
 * Shows a WMS layer's title and abstract, with one button that opens its legend graphic and
 * another that opens a capabilities details dialog. createView wires the views and then starts a
 * coroutine on the main thread. That coroutine reads the capabilities on the IO dispatcher, finds
 * the layer, builds a WMSLayerInfo and stores it as JSON in ResourceCache. When the device is
 * offline or the fetch throws, it reads the cached copy instead. The legend button reads its URL
 * back from that cache entry rather than from the loaded result, so it only works after a
 * successful fetch has cached the info.
 */
package app.wms

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.R.layout as LayoutRes
import com.miberen.mapapp.R.id as ViewIds
import app.util.HtmlHelper
import app.util.Md5Hasher
import app.util.NetworkUtils
import app.util.log
import app.util.optStringOrNull
import com.miberen.mapapp.LayerMenuItem
import com.miberen.mapapp.ResourceCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Simple view that loads a WMS layer's abstract and allows to show the
 * valid legend graphic if available.
 *
 * @param capsUrl       The URL from which GetCapabilities can be accessed and the [layerId]
 *                      can be retrieved.
 * @param layerId       The identification of the layer to display the info for.
 */
class WmsLegendFragment(
    private val capsUrl: String,
    private val layerId: String,
) : LayerMenuItem.ViewMenuItem() {

    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var btLegendGraphic: Button
    private lateinit var btDetails: Button

    /**
     * Combines a hash of the capabilities URL with the layer id, so the same layer id served by
     * two different URLs gets two separate cache entries.
     */
    private val cacheKey = Md5Hasher.md5Hex(capsUrl) + '#' + layerId

    /**
     * The coroutine and its view updates run on the main thread; only the capabilities fetch moves
     * to the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun createView(ctx: Context, inflater: LayoutInflater, group: ViewGroup): View {
        val v = inflater.inflate(LayoutRes.wmsLayerInfo, group, false)

        tvTitle = v.findViewById(ViewIds.tvTitle)
        tvAbstract = v.findViewById(ViewIds.tvAbstract)
        btLegendGraphic = v.findViewById(ViewIds.btLegendGraphic)
        btLegendGraphic.setOnClickListener { onLegendClick() }
        btDetails = v.findViewById(ViewIds.btDetails)
        btDetails.setOnClickListener { onDetailsClick(ctx) }
        // Must come after the lateinit views above are assigned, because the loaded result is
        // written into them.
        startLoading(ctx)

        return v
    }

    private fun startLoading(ctx: Context) {
        scope.launch {
            val info = fetchLayerInfo(ctx)
            withContext(Dispatchers.Main) {
                // A null result leaves the views as the layout defines them. This happens when the
                // capabilities or the layer are missing, or when the device is offline with no
                // cache entry.
                if (info == null) return@withContext
                HtmlHelper.setTextOrHide(tvTitle, info.title)
                HtmlHelper.setTextOrHide(tvAbstract, info.abstract)
                // Both buttons are hidden when the info came from the cache. The legend button
                // also needs a URL, which the fetch keeps only for legends of at least 128 by 128.
                btLegendGraphic.visibility = if (!info.fromCache && info.legendGraphicUrl != null) View.VISIBLE else View.GONE
                btDetails.visibility = if (!info.fromCache) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Loads the info for the given layer ID or provide a cached result.
     */
    private suspend fun fetchLayerInfo(ctx: Context): WMSLayerInfo? {

        // When offline, the network is skipped entirely, and whatever is returned is marked
        // fromCache.
        if (!NetworkUtils.isOnline(ctx)) {
            return getCachedLayerInfo(ctx)
        }

        try {
            // Null capabilities or an unknown layer return null directly. Unlike the exception
            // path below, this does not fall back to the cache, and it does not overwrite the
            // cache.
            val caps = withContext(Dispatchers.IO) {
                WmsCapabilitiesReader().fetchCapabilities(capsUrl)
            } ?: return null

            val layer = caps.capability?.findLayer(layerId) ?: return null

            val legendGraphicFormat = layer.style?.legend?.format
            val legendGraphicUrl = layer.style?.legend?.href

            // A legend narrower or shorter than 128 drops both its URL and format. For example,
            // 64x200 gives no legend button, while 128x128 keeps it. A layer with no style or
            // legend gets the same null pair.
            val info = layer.style?.legend?.let { legend ->
                if (legend.width < 128 || legend.height < 128) {
                    WMSLayerInfo(layer.title, layer.abstractText, null, null)
                } else {
                    WMSLayerInfo(layer.title, layer.abstractText, legendGraphicUrl, legendGraphicFormat)
                }
            } ?: WMSLayerInfo(layer.title, layer.abstractText, null, null)

            // The URL is cached before returning because onLegendClick later reads the legend URL
            // from this cache entry.
            cacheLayerInfo(ctx, info)
            return info
        } catch (e: Exception) {
            // Any failure, including a parse error, is logged and answered with the cached copy,
            // which may be null.
            e.log()
            return getCachedLayerInfo(ctx)
        }
    }

    /**
     * Get the cached info, if available.
     */
    private fun getCachedLayerInfo(ctx: Context): WMSLayerInfo? {
        // Returns null when nothing is stored under cacheKey. Otherwise parse marks the result as
        // coming from the cache.
        return ResourceCache.getOrCreate(ctx).getValue(cacheKey)?.let { WMSLayerInfo.parse(it) }
    }

    /**
     * Show the legend graphic if available
     */
    private fun onLegendClick() {
        // Does nothing when no activity is attached. Both the URL and the format must be cached,
        // and the format is used as the MIME type of the view intent.
        activity?.let { fa ->
            val wmsLayerInfo = getCachedLayerInfo(fa)
            val legendGraphicUrl = wmsLayerInfo?.legendGraphicUrl
            val legendGraphicFormat = wmsLayerInfo?.legendGraphicFormat

            if (legendGraphicUrl != null && legendGraphicFormat != null) {
                val showIntent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    setDataAndType(Uri.parse(legendGraphicUrl), legendGraphicFormat)
                }
                fa.startActivity(showIntent)
            }
        }
    }

    /**
     * Open the WMS capabilities details dialog
     */
    private fun onDetailsClick(ctx: Context) {
        // The dialog is only opened while online; offline, a short toast is shown instead.
        if (NetworkUtils.isOnline(ctx)) {
            activity?.let { fa ->
                LayerInfoDialog().also { dialog ->
                    dialog.arguments = Bundle().apply {
                        putString("capsUrl", capsUrl)
                        putSerializable("layerId", layerId)
                        putBoolean("hideNames", true)
                        putBoolean("hideLayerCRS", true)
                    }
                }.show(fa.supportFragmentManager, "dialog")
            }
        } else {
            Toast.makeText(
                ctx,
                StringRes.networkUnavailable,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Caches the provided [info] with the default resource cache.
     */
    private fun cacheLayerInfo(ctx: Context, info: WMSLayerInfo) {
        ResourceCache.getOrCreate(ctx).putValue(cacheKey, info.toJson())
    }

    /**
     * Wrapper for the info about a wms layer's abstract and legend graphic.
     */
    private data class WMSLayerInfo(val title: String?, val abstract: String?, val legendGraphicUrl: String?, val legendGraphicFormat: String?, val fromCache: Boolean = false) {

        /**
         * Convert this info to the text string for caching.
         */
        fun toJson(): String {
            // Android's JSONObject.put removes a key whose value is null, so absent fields are
            // simply left out of the cached string.
            return JSONObject().apply {
                put("title", title)
                put("abstract", abstract)
                // This key spelling must match the one parse reads. fromCache is not stored.
                put("legendGraphicURL", legendGraphicUrl)
                put("legendGraphicFormat", legendGraphicFormat)
            }.toString()
        }

        companion object {

            /**
             * Parse the cache string into the object
             */
            fun parse(cachedString: String): WMSLayerInfo {
                val o = JSONObject(cachedString)
                // The last argument is true, so any info rebuilt from the cache hides both buttons
                // in startLoading.
                return WMSLayerInfo(o.optStringOrNull("title"), o.optStringOrNull("abstract"), o.optStringOrNull("legendGraphicURL"), o.optStringOrNull("legendGraphicFormat"), true)
            }
        }

    }
}
