package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.util.AppLog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * Tile loader that loads a tile bitmap from a file.
 *
 * @param tile The descriptor of the tile to load.
 * @param tileFile The tile file.
 */
class FileTileLoader(tile: TileDescriptor, private val tileFile: File?) : TileLayer(tile) {

    /**
     * drawTile must run before run(); otherwise these lateinit fields throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var fsProvider: TileFileProvider
    private lateinit var loadCallback: LoadResultListener

    /**
     * Set the provider and the callback used when loading.
     */
    override fun drawTile(fsProvider: TileFileProvider, cb: LoadResultListener) {
        this.fsProvider = fsProvider
        loadCallback = cb
    }

    /**
     * Load the file
     */
    override fun run() {
        // This return happens before the try, so a null file dispatches no result and
        // onTileFinished is never called.
        if (tileFile == null) return

        try {
            FileInputStream(tileFile).use { fis ->
                BitmapFactory.decodeStream(fis)?.also { b ->
                    fsProvider.cacheBitmap(tile, CachedTile(b))
                }
            }

            // Success is dispatched even when decodeStream returns null and nothing was cached.
            fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadSuccess, tile)
        } catch (fe: FileNotFoundException) {
            AppLog.logErrorTagged(fe)
            fsProvider.dispatch(loadCallback, LoadResultListener.LoadResult.LoadFail, tile)
        } catch (oom: OutOfMemoryError) {
            AppLog.logErrorTagged(oom)
            // Out-of-memory is reported through failLoad, not through dispatch with LoadFail.
            fsProvider.failLoad(loadCallback, tile)
        } finally {
            // Runs for every outcome once the try is entered, including exceptions that are not
            // caught here.
            fsProvider.onTileFinished(tile)
        }
    }
}
