package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.util.AppLog as Logger

/**
 * MBTiles provider, used to generate tile tasks and pass it to the TileCacheManager.
 *
 * @see TileCacheManager
 *
 */
class MBTilesTCInfo : MBTilesMapLayer() {

    /**
     * Is the tile at the given tile-coordinates within the bounds of this layer?
     * Without known bounds every tile counts as in bounds.
     */
    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        // Without known bounds every tile passes, so this layer never gets an out-of-bounds
        // placeholder.
        val box = bounds
            ?: return true
        return tileIntersectsBox(box, tileX, tileY, zoomLevel)
    }

    /**
     * Only creates a task if this layer is available.
     *
     * Returns an instance of [OutOfBoundsTileLayer.OobTileLoader] if out of bounds
     * and returns an instance of [MBTilesLoadTask] in case the tile is in bounds
     * and a database is present.
     *
     * @param tile the [TileRequest] used to generate the tile task
     * @return a task to load the bitmap for the given tile coordinates
     */
    override fun createTileLoadTask(tile: TileDescriptor): TileLayer {
        // If the layer is not ready or no database is open, the superclass picks the task.
        return if (ready) {
            if (!isTileInBounds(
                    tile.tileX,
                    tile.tileY,
                    tile.zoom
                )
            ) {
                OutOfBoundsTileLayer.OobTileLoader(getAppContext()!!, tile, "tile_oob_white_256.png")
            } else database?.let {
                MBTilesLoadTask(it, tile)
            } ?: super.createTileLoadTask(tile)
        } else super.createTileLoadTask(tile)
    }

    /**
     * Load a bitmap for a tile using the provided database.
     */
    private class MBTilesLoadTask(
        private val database: SQLiteDatabase,
        tile: TileDescriptor
    ) : TileLayer(tile) {

        /**
         * Set only in drawTile, so drawTile must come before run; otherwise run and its finally
         * block throw.
         */
        private lateinit var fsProvider: TileFileProvider
        private lateinit var loadCallback: LoadResultListener

        /**
         * Loads the bitmap data for the tile from the mbtiles database.
         */
        private val bitmapLoader = MbTilesRepository()

        override fun drawTile(tcManager: TileFileProvider, callback: LoadResultListener) {
            // save what we receive and use it later in case of success or fail
            this.fsProvider = tcManager
            this.loadCallback = callback
        }

        override fun run() {
            try {
                isRunning = true

                try {
                    val bitmap = bitmapLoader.loadBitmapForTile(database, tile)
                    if (bitmap != null) {
                        // Cached before success is dispatched, so the bitmap is already stored
                        // when the listener is told.
                        val ct = CachedTile(bitmap)
                        fsProvider.cacheBitmap(tile, ct)
                        fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadSuccess, tile)
                    } else {
                        fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadFail, tile)
                    }
                } catch (iae: Exception) {
                    Logger.logError(iae)
                    fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadFail, tile)
                } catch (e: OutOfMemoryError) {
                    // OutOfMemoryError is not an Exception, so it needs its own catch, and it goes
                    // through failLoad rather than dispatch.
                    Logger.logError(e)
                    fsProvider.failLoad(loadCallback, tile)
                }
            } finally {
                // Runs on every path, including errors not caught above, so the provider always
                // learns the tile is done and isRunning is reset.
                fsProvider.onTileFinished(tile)
                isRunning = false
            }
        }
    }
}
