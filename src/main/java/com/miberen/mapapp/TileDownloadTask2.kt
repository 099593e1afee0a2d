package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.AppLog
import com.miberen.mapapp.TileDescriptor as TileRequest
import com.miberen.mapapp.TileRenderExecutor as TileExecutor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Try to download a tile and notify the callback when ready.
 *
 * @param executor TileExecutor
 * @param tile TileRequest
 * @param callback LoadResultListener
 */
class TileDownloadTask2(
        private val executor: TileExecutor,
        tile: TileRequest,
        private val callback: LoadResultListener
) : TileTask(tile) {

    companion object {
        /**
         * Milliseconds. A read timeout surfaces as SocketTimeoutException in run and is reported
         * as LoadFail.
         */
        private const val CONNECT_TIMEOUT = 5 * 1000
        private const val READ_TIMEOUT = 10 * 1000

    }

    /**
     * Kept as a field so run can delete the cache file when downloadTile throws.
     */
    private var tileFile: File? = null

    private val executorKey: String = executor.key()

    /**
     * Download the tile into a temporary file, check that it decodes to a bitmap
     * and move it to the tile's cache file.
     *
     * @return True if successful, false otherwise
     */
    private fun downloadTile(tile: TileRequest): Boolean {
        var result = false

        var httpResponseError = 0

        val url = URL(tile.key)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT

        tile.layer.prepare()

        if (tile.layer.isSslEnabled && conn is HttpsURLConnection) {
            applySocketFactory(conn)
        }

        // Sends the request. Exceptions here happen outside the try below, so they reach run and
        // no error tile is stored.
        httpResponseError = conn.responseCode

        val tileFile = executor.getTileFile(tile)
        this.tileFile = tileFile
        // No cache location: returns false before any body is read and without storing an error
        // tile.
        if (tileFile == null) {
            return false
        }

        // The body goes to a sibling ".dwn" file, so the real cache file only appears after the
        // bytes decode as a bitmap.
        val tileFileTmp = File(tileFile.parentFile, tileFile.name + ".dwn")

        // be sure to clean up resources...
        try {
            conn.inputStream.use { input -> FileOutputStream(tileFileTmp).use { out -> input.copyTo(out, DEFAULT_BUFFER_SIZE) } }

            // A null bitmap means the body is not a decodable image.
            val bmp: Bitmap? = FileInputStream(tileFileTmp).use { fis -> BitmapFactory.decodeStream(fis) }

            if (bmp == null) {
                AppLog.log("Deleted corrupted tile ${tileFileTmp.absolutePath}")
                tileFileTmp.delete()
            } else {
                val cachedTile = CachedTile(bmp)
                executor.store(tile, cachedTile)

                tileFileTmp.renameTo(tileFile)
                result = true
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        } finally {
            // remove the files when the task was cancelled
            if (isCancelled) {
                if (tileFile.exists()) {
                    tileFile.delete()
                }
                if (tileFileTmp.exists()) {
                    tileFileTmp.delete()
                }
            }

            // mark the tile as failed for layers without retry
            if (!result && tile.layer.retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                val cachedTile = CachedTile(CachedTile.TileStatus.Error_Retrieve)
                cachedTile.setRefCount(httpResponseError)

                executor.store(tile, cachedTile)
            }
        }

        return result
    }

    private fun applySocketFactory(conn: HttpsURLConnection) {
        try {
            // If this fails the error is logged and the request goes on with the connection's
            // default socket factory.
            conn.sslSocketFactory = executor.sslContext().socketFactory
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
    }


    /**
     * Downloads the tile and reports the result to the callback
     * unless the task was cancelled.
     */
    override fun run() {
        try {
            isRunning = true
            val success = downloadTile(tile)
            if (!isCancelled) {
                executor.notifySuccess(callback, if (success) LoadResultListener.LoadResult.LoadSuccess else LoadResultListener.LoadResult.LoadFail, tile)
            }
        } catch (se: SocketTimeoutException) {
            AppLog.logErrorTagged(se)
            if (!isCancelled) {
                executor.notifySuccess(callback, LoadResultListener.LoadResult.LoadFail, tile)
            }
        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
            // tileFile is still null if the exception came before the cache file was looked up.
            if (tileFile != null && tileFile!!.exists()) {
                tileFile!!.delete()
            }
            if (!isCancelled) {
                executor.notifySuccess(callback, LoadResultListener.LoadResult.RetrieveFail, tile)
            }
        } finally {
            // Runs on every path, including cancel and exceptions, so the executor always drops
            // the task.
            executor.removeTask(tile)
            isRunning = false
        }
    }
}
