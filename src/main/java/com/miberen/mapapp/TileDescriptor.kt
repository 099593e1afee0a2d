package com.miberen.mapapp

import android.content.Context
import app.util.FileUtils2
import app.util.MathUtils
import java.io.File
import kotlin.math.pow

class TileDescriptor(
    private val tiledMapLayer: TiledMapLayer,
    private val tileX: Long, private val tileY: Long, private val zoom: Int
) {
    private val wrappedX: Long
    private val wrappedY: Long

    private val url: String
    private val altUrl: String?

    private var key: String? = null

    private var ready: Boolean

    private var cacheFile: File? = null

    init {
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
        altUrl ?: return true
        val f = getExistingFile(fRoot) ?: return false
        return f.exists() && !tiledMapLayer.isUpToDate(ctx, f)
    }

    fun getExistingFile(fRoot: File): File? {
        val f = resolveCacheFile(fRoot) ?: return null
        return if (f.exists()) f else null
    }

    fun getUrl() = url

    fun getAltUrl() = altUrl

    fun resolveCacheFile(fRoot: File): File? {
        altUrl ?: return null
        if (cacheFile == null) {
            cacheFile = FileUtils2.getOrCreateFile(fRoot, altUrl, false)
        }
        return cacheFile
    }

    fun getTileX() = tileX
    fun getTileY() = tileY

    fun getKey(): String? {
        if (tiledMapLayer.isOverlay) return null

        if (key == null) {
            key = tiledMapLayer.getTileKey(wrappedX, wrappedY, zoom)
        }
        return key
    }

    fun getLayer() = tiledMapLayer

    fun getZoom() = zoom

    override fun toString(): String {
        return "$tileX / $tileY / $zoom"
    }
}
