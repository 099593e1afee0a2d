/*
 * Background task that renders one tile into its cache file through a TileSaver and reports the
 * outcome to the listener. Callbacks are skipped once cancelled is set, and any exception is
 * reported as a failure.
 */
package com.miberen.mapapp

import app.util.AppLog
import com.miberen.mapapp.TileDownloader.TileDownloadListener
import java.io.File

/**
 * A TileLoader-task that renders the tile.
 */
class TileRenderTask(tile: TileDescriptor, fRoot: File, private val renderer: TileSaver,
                     callback: TileDownloadListener) : TileDownloader(tile, fRoot, callback) {

    override fun run() {
        try {
            if (cancelled.get()) {
                return
            }

            val f = tile.resolveCacheFile(fRoot)
            if (f == null) {
                if (!cancelled.get())
                    callback.onTileFailed(tile)
                return
            }

            // A true result from the saver counts as success, and the file length, truncated to
            // Int, is reported as the tile size.
            val bAsJpg = renderer.saveTile(tile.tileX, tile.tileY, tile.zoom, f)

            if (bAsJpg) {
                val size = f.length().toInt()
                if (!cancelled.get()) {
                    callback.onTileDownloaded(tile, size, dirsCreated)
                }
            } else {
                if (!cancelled.get()) {
                    callback.onTileFailed(tile)
                }
                return
            }

        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            if (!cancelled.get())
                callback.onTileFailed(tile)
        }

    }

}
