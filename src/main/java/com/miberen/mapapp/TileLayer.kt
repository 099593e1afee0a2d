/*
 * Base for tile tasks that draw their tile and report the load result.
 */
package com.miberen.mapapp

abstract class TileLayer(tile: TileDescriptor) : TileTask(tile) {

    abstract fun drawTile(tileCacheManager: TileFileProvider, listener: LoadResultListener)
}
