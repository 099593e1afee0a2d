/*
 * Decodes one tile file into a bitmap, caches it through the TileFileProvider and reports the
 * outcome to a LoadResultListener. drawTile only stores the provider and listener and run does the
 * work, so drawTile must come first or the lateinit fields throw on access.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.util.AppLog as Logger
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Simple tile-loader to read a tile from a local file system.
 *
 * @param tile the tile-descriptor.
 */
open class FileTileLoadTask(tile: TileDescriptor) : TileLayer(tile) {

    protected lateinit var fsProvider: TileFileProvider
    protected lateinit var loadCallback: LoadResultListener

    override fun drawTile(fsProvider: TileFileProvider, cb: LoadResultListener) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {
        // If the provider returns no file, run ends here with no dispatch and no onTileFinished
        // call.
        fsProvider.getTileFile(tile)?.let { file ->
            try {
                var deleteTileFile = false
                FileInputStream(file).use {
                    val bm = BitmapFactory.decodeStream(it)
                    if (bm != null) {
                        fsProvider.cacheBitmap(tile, CachedTile(bm))
                    } else {
                        deleteTileFile = true
                        Logger.warn("Deleted corrupted tile ${file.absolutePath}")
                    }
                }

                // Deletion waits until the use block has closed the stream; the dispatch below
                // still runs after a deleted corrupt tile.
                if (deleteTileFile) {
                    if (file.delete()) {
                        Logger.warn("Tile file deleted !!")
                    }
                }

                fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadSuccess, tile)
            } catch (e: FileNotFoundException) {
                Logger.logErrorTagged(e)
                fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadFail, tile)
            } catch (e: IOException) {
                Logger.logErrorTagged(e)
                fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadFail, tile)
            } catch (oome: OutOfMemoryError) {
                Logger.logErrorTagged(oome)
                // Out-of-memory takes a separate path through failLoad instead of dispatching
                // LoadFail.
                fsProvider.failLoad(loadCallback, tile)
            } finally {
                // Runs after any outcome once a file was found, including exceptions not caught
                // above.
                fsProvider.onTileFinished(tile)
            }
        }
    }
}
