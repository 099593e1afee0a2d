/*
 * Runs one tile save as a task. It asks the tile's layer for a saver and writes the tile to
 * outFile. Unless cancelled, it reports success or failure to the callback through the executor.
 * removeTask runs in finally, so the task is unregistered whether saving succeeded, failed or
 * threw.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.AppLog as Logger
import java.io.File

class TileDownloadTask(
    ctx: Context,
    private val retriever: TileRenderExecutor,
    tile: TileDescriptor,
    private val outFile: File,
    private val callback: LoadResultListener
) : TileTask(tile) {

    /**
     * May be null, in which case run reports LoadFail.
     */
    private val tileSource: TileSaver? = tile.layer.createTileSaver(ctx)

    override fun run() {
        try {
            isRunning = true
            val res = tileSource?.saveTile(
                curTile.tileX, curTile.tileY, curTile.zoom, outFile
            ) ?: false
            // A cancelled task reports nothing, but the finally block still removes it.
            if (!cancelled) {
                retriever.notifySuccess(
                    callback,
                    if (res) LoadResultListener.LoadResult.LoadSuccess else LoadResultListener.LoadResult.LoadFail,
                    curTile
                )
            }
        } catch (e: Exception) {
            // Any exception is logged and reported as LoadFail unless cancelled.
            Logger.e(e)
            if (!cancelled) {
                retriever.notifySuccess(callback, LoadResultListener.LoadResult.LoadFail, curTile)
            }
        } finally {
            retriever.removeTask(curTile)
            isRunning = false
        }
    }
}
