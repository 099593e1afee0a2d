package com.miberen.mapapp

import android.content.Context
import app.util.FileUtils2
import app.util.MathUtils
import java.io.File
import kotlin.math.pow

/**
 * Describes one tile of a TiledMapLayer. Paths and the key use the wrapped indices, and toString
 * uses the raw ones.
 */
class TileDescriptor(
    private val tiledMapLayer: TiledMapLayer,
    val tileX: Long, val tileY: Long, val zoom: Int
) {
    private val wrappedX: Long
    private val wrappedY: Long

    val url: String
    private val altUrl: String?

    private var cachedKey: String? = null

    private var ready: Boolean

    private var cacheFile: File? = null

    init {
        // Indices are reduced modulo 2^zoom with MathUtils.longMod. At zoom 3 there are 8 tiles
        // per axis, so tileX 9 maps to 1. zoom must stay below 31 for the count to fit in an Int.
        val numTiles = 2.0.pow(zoom.toDouble()).toInt()
        wrappedX = MathUtils.longMod(tileX, numTiles)
        wrappedY = MathUtils.longMod(tileY, numTiles)
        url = tiledMapLayer.buildTileFilePath(wrappedX, wrappedY, zoom)
        altUrl = tiledMapLayer.getTileFileNameFor(wrappedX, wrappedY, zoom)
        ready = tiledMapLayer.isTiledOverlay
    }

    /**
     * Checks the cached tile file against the layer.
     *
     * @return `true` if the layer has no tile file name for this tile, or if the cached
     * file exists and is not up to date. `false` otherwise.
     */
    fun needsDownload(ctx: Context, fRoot: File): Boolean {
        // A layer without a tile file name always needs a download. A missing cache file gives
        // false.
        altUrl ?: return true
        val f = getExistingFile(fRoot) ?: return false
        return f.exists() && !tiledMapLayer.isUpToDate(ctx, f)
    }

    fun getExistingFile(fRoot: File): File? {
        val f = resolveCacheFile(fRoot) ?: return null
        return if (f.exists()) f else null
    }

    fun getAltUrl() = altUrl

    fun resolveCacheFile(fRoot: File): File? {
        altUrl ?: return null
        // The file is resolved once and kept, so later calls ignore a different fRoot.
        if (cacheFile == null) {
            // a layer on a local folder names its tiles by their absolute path
            cacheFile = if (File(altUrl).isAbsolute) File(altUrl) else FileUtils2.getOrCreateFile(fRoot, altUrl, false)
        }
        return cacheFile
    }

    val key: String?
        get() {
        // Overlay layers have no key. For other layers the key is computed once and cached.
        if (tiledMapLayer.isOverlay) return null

        if (cachedKey == null) {
            cachedKey = tiledMapLayer.getTileKey(wrappedX, wrappedY, zoom)
        }
        return cachedKey
    }

    val layer: TiledMapLayer
        get() = tiledMapLayer

    override fun toString(): String {
        return "$tileX / $tileY / $zoom"
    }
}
