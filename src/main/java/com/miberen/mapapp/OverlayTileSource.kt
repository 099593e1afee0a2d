package com.miberen.mapapp

import java.io.File

/**
 * Base of sources that render overlay tiles into files below the cache roots.
 */
abstract class OverlayTileSource(protected val appCacheRoot: File, protected val sdcardRoot: File) {

    /**
     * The file the tile is rendered to; layers that are not ready keep their tiles in the app cache.
     */
    fun getTileFile(tile: TileDescriptor): File? {
        return tile.resolveCacheFile(if (tile.layer.isNotReady) appCacheRoot else sdcardRoot)
    }

    /**
     * Called when the map moved to the given tile and zoom level.
     */
    protected open fun onZoomChanged(x: Long, y: Long, zoom: Int) {}
}
