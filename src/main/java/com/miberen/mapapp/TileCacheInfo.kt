package com.miberen.mapapp

/**
 * A layer whose tile server URL is looked up at runtime (by [TileServerLoader]).
 */
interface TileCacheInfo {

    /**
     * The tile server URL is known now: (re)create the tile source from it.
     */
    fun initTileSource()

    /**
     * Looking up the tile server failed with [errMsg].
     */
    fun onLoadError(errMsg: String)
}
