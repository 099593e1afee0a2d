/*
 * Loads one map tile on a background task and hands the decoded bitmap to the parent executor. run
 * first checks out-of-bounds layers, which get a fixed image from the assets. Otherwise it tries
 * the layer's local sources in list order, a cache file or an MBTiles database, and falls back to
 * an HTTP download when none of them yields a bitmap. Each loader stores its result with putTile,
 * reports it with onLoadResult and then calls release. The download path records its target in
 * cachedFile so that loadTile can delete a partial file after an exception.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.BitmapFactory
import app.util.AppLog as Logger

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Tile loading task for the background "process queue".
 *
 */
class TileLoadTask(
    ctx: Context,
    /**
     * The parent executor.
     */
    private val executor: TileLoader,
    /**
     * Reference to the tile.
     */
    tile: TileDescriptor
) : TileTask(tile) {


    /**
     * Access to the assets.
     */
    private val assets = ctx.assets

    /**
     * Created on first use, so tasks that never touch an MBTiles source never build a repository.
     */
    private val mbTilesDao: MbTilesRepository by lazy {
        MbTilesRepository()
    }

    /**
     * Fetched lazily, only when an SSL-enabled layer opens an HTTPS connection.
     */
    private val sslContext: SSLContext by lazy {
        SSLContext.getDefault()
    }

    override fun run() {

        val layer = tile.layer

        // A tile outside the layer's bounds never reaches local storage or the network; it gets
        // the layer's asset image instead.
        if (layer is OutOfBoundsTileLayer) {
            if (!layer.isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
                loadFromAssets()
                return
            }
        }

        var result = false

        // Sources are tried in the list's order and the first success stops the loop. For [MBTile,
        // FileSystem], the database is read first. An empty list leaves result false and goes
        // straight to the download.
        for (sourceType in tile.layer.tileSourceList) {
            when (sourceType) {
                TiledMapLayer.StorageType.FileSystem -> result = loadFromFileSystem(tile)
                TiledMapLayer.StorageType.MBTile -> result = loadFromMbTiles(tile)
            }
            if (result) break
        }

        // The network is only used when every local source failed and the executor is still
        // running.
        if (!result && !executor.isStopped()) {
            loadTile(tile)
        }
    }

    private fun downloadToFile(tile: TileDescriptor): Boolean {
        val connection = openConnection(tile)
        // The status code is read up front and kept, because the NoRetry error entry below stores
        // it as its ref count.
        val what = connection.responseCode
        // Stored in the field so that loadTile can remove this file if an exception escapes.
        cachedFile = executor.getCacheFile(tile)

        val file = cachedFile ?: return false
        // The body goes into a sibling file first, for example "12.png" becomes "12.png.dwn". The
        // real cache file then only appears after the bytes have decoded.
        val tmpFile = File(file.parentFile, file.name + ".dwn")

        var result = false

        try {
            connection.inputStream.use { instrm ->
                FileOutputStream(tmpFile).use { outstrm ->
                    instrm.copyTo(outstrm, 8192)
                }
            }

            // The temp file is read back so that only data BitmapFactory can decode is kept.
            FileInputStream(tmpFile).use { instrm ->
                val bm = BitmapFactory.decodeStream(instrm)
                if (bm == null) {
                    Logger.logDebug("Deleted corrupted tile " + tmpFile.absolutePath)
                } else {
                    executor.putTile(tile, CachedTile(bm))
                    result = true
                }
            }
            if (result) {
                tmpFile.renameTo(file)
            } else {
                tmpFile.delete()
            }
        } catch (e: Exception) {
            Logger.logError(e)
            result = false
        } finally {
            // A cancelled task leaves neither the final file nor the temp file behind, even if the
            // decode succeeded.
            if (isCancelled) {
                if (file.exists()) {
                    file.delete()
                }
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
            }

            // Under NoRetry, a failed download is put into the executor as an Error_Retrieve entry
            // that carries the HTTP status.
            if (!result && tile.layer.retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                val entry = CachedTile(CachedTile.TileStatus.Error_Retrieve)
                entry.setRefCount(what)
                executor.putTile(tile, entry)
            }
        }

        return result
    }

    /**
     * The whole body is buffered in memory because the same bytes are both decoded and inserted
     * into the database.
     */
    private fun downloadToMbTiles(tile: TileDescriptor): Boolean {
        val connection = openConnection(tile)

        var result = false

        try {
            val bytes: ByteArray
            connection.inputStream.use { instrm ->
                bytes = readAllBytes(instrm)
            }

            ByteArrayInputStream(bytes).use { instrm ->
                val bm = BitmapFactory.decodeStream(instrm)
                if (bm != null) {
                    executor.putTile(tile, CachedTile(bm))
                    result = true
                }
            }
            if (result) {
                // An insert failure is only logged, and result stays true because the bitmap was
                // already handed to the executor.
                try {
                    tile.layer.database?.let { db ->
                        mbTilesDao.insertTileData(db, tile, bytes)
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }
        } finally {
            // There is no catch here, so exceptions pass on to loadTile, but only after this error
            // entry has been recorded.
            if (!result && tile.layer.retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                val entry = CachedTile(CachedTile.TileStatus.Error_Retrieve)
                entry.setRefCount(connection.responseCode)
                executor.putTile(tile, entry)
            }
        }

        return result
    }

    @Throws(IOException::class)
    private fun openConnection(tile: TileDescriptor): HttpURLConnection {
        // The tile's key is used directly as the download URL.
        val url = URL(tile.key)
        val con = url.openConnection() as HttpURLConnection

        // A read that stalls past 10 s throws SocketTimeoutException, which loadTile reports as
        // LoadFail rather than RetrieveFail.
        con.connectTimeout = 5000
        con.readTimeout = 10000

        // The layer adjusts the connection before any SSL socket factory is applied.
        tile.layer.configureConnection(con)

        if (tile.layer.isSslEnabled && con is HttpsURLConnection) {
            applySslSocketFactory(con)
        }

        return con
    }

    /**
     * Get the directory in which the tile's file is looked up, depending on the layer.
     *
     * @param tile The tile to get the directory for.
     * @return The executor's temp directory or its cache directory.
     */
    private fun getTileFile(tile: TileDescriptor): File {
        // Layers that are not ready look up their files in the temp directory instead of the cache
        // directory.
        return if (tile.layer.isNotReady) {
            executor.tempDir
        } else {
            executor.cacheDir
        }
    }

    /**
     * If the asset decodes to null, no load result is reported, but release is still called in the
     * finally block.
     */
    private fun loadFromAssets() {
        Logger.logDebug("OOB Runnable run() ...")
        try {
            try {
                assets.open(tile.layer.tileFileName).use { instrm ->
                    val bm = BitmapFactory.decodeStream(instrm)

                    if (bm != null) {
                        executor.putTile(tile, CachedTile(bm))
                        executor.onLoadResult(LoadResultListener.LoadResult.LoadSuccess, tile)
                    }
                }
            } catch (e: IOException) {
                Logger.logError(e)
                executor.onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
            } catch (e: OutOfMemoryError) {
                Logger.logError(e)
                executor.onOutOfMemory(tile)
            }
        } finally {
            executor.release(tile)
        }
    }

    private fun loadFromFileSystem(tile: TileDescriptor): Boolean {

        // A missing file returns false before the try block, so release is not called on this path
        // and run moves on to the next source.
        val tileFile = tile.getExistingFile(getTileFile(tile)) ?: return false

        var result = false
        try {
            var isBroken = false
            FileInputStream(tileFile).use { instrm ->
                val bm = BitmapFactory.decodeStream(instrm)
                if (bm == null) {
                    isBroken = true
                    Logger.logDebug("Deleted corrupted tile " + tileFile.absolutePath)
                } else {
                    executor.putTile(tile, CachedTile(bm))
                }
            }

            // A file that fails to decode is deleted, so the next load goes on to another source
            // or the network instead of failing on it again.
            if (isBroken) {
                if (tileFile.delete()) {
                    Logger.logDebug("Tile file deleted !!")
                }
            } else {
                executor.onLoadResult(LoadResultListener.LoadResult.LoadSuccess, tile)
                result = true
            }
        } catch (e: IOException) {
            Logger.logError(e)
            executor.onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
        } catch (e: OutOfMemoryError) {
            Logger.logError(e)
            executor.onOutOfMemory(tile)
        } finally {
            executor.release(tile)
        }

        return result
    }

    private fun loadFromMbTiles(tile: TileDescriptor): Boolean {
        var result = false

        try {
            // This return sits inside the try, so the finally block still releases the tile when
            // the layer has no database.
            val db = tile.layer.database ?: return false
            val bm = mbTilesDao.loadBitmapForTile(db, tile)
            if (bm != null) {
                result = true
                executor.putTile(tile, CachedTile(bm))
                executor.onLoadResult(LoadResultListener.LoadResult.LoadSuccess, tile)
            } else {
                // Reports LoadFail but returns false, so run still tries the remaining sources and
                // then the download.
                executor.onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        } finally {
            executor.release(tile)
        }

        return result
    }

    @Throws(IOException::class)
    private fun readAllBytes(instrm: InputStream): ByteArray {
        // Copies the stream in 1024-byte chunks until read returns -1, then reuses buf to hold the
        // full result.
        val bufSize = 1024
        var buf = ByteArray(bufSize)
        val outstrm = ByteArrayOutputStream()

        instrm.use { inp ->
            var cnt: Int
            while (inp.read(buf).also { cnt = it } != -1) {
                outstrm.write(buf, 0, cnt)
            }
        }
        buf = outstrm.toByteArray()
        return buf
    }

    /**
     * Load a tile.
     *
     * @param tile Reference to the tile.
     */
    private fun loadTile(tile: TileDescriptor) {
        try {
            // Marks the task busy for the length of the network download.
            isBusy = true
            // The download target follows the layer's storageType, not the order of
            // tileSourceList.
            val result = when (tile.layer.storageType) {
                TiledMapLayer.StorageType.FileSystem -> downloadToFile(tile)
                TiledMapLayer.StorageType.MBTile -> downloadToMbTiles(tile)
            }
            // A cancelled task reports no result.
            if (!isCancelled) {
                executor.onLoadResult(
                    if (result) LoadResultListener.LoadResult.LoadSuccess else LoadResultListener.LoadResult.LoadFail,
                    tile
                )
            }
        } catch (e: SocketTimeoutException) {
            Logger.logError(e)
            if (!isCancelled) {
                executor.onLoadResult(LoadResultListener.LoadResult.LoadFail, tile)
            }
        } catch (e: Exception) {
            Logger.logError(e)
            // Only a download that reached downloadToFile has set cachedFile; its partial file is
            // deleted before RetrieveFail is reported.
            cachedFile?.let { if (it.exists()) it.delete() }
            if (!isCancelled) {
                executor.onLoadResult(LoadResultListener.LoadResult.RetrieveFail, tile)
            }
        } finally {
            executor.release(tile)
            isBusy = false
        }
    }

    /**
     * If the factory cannot be set, the error is logged and the connection keeps its default
     * factory.
     */
    private fun applySslSocketFactory(con: HttpsURLConnection) {
        try {
            con.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Holds the current target file so it can be deleted when the download fails.
     */
    private var cachedFile: File? = null

    companion object
}
