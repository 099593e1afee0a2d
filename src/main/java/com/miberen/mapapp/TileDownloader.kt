/*
 * Fetches one map tile over HTTP on whatever thread runs it, stores it either in the layer's
 * database or as a file under a cache root, and reports success or failure to a listener. run
 * opens the connection, takes the database path when the layer has a database and the file path
 * otherwise, and judges the outcome from the cancel flag, the byte count and the response code. A
 * shared atomic flag lets a cancel or an interrupt stop work before it starts and discard a partly
 * written file.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase

import app.util.AppLog
import app.util.FileUtils2

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

open class TileDownloader(val tile: TileDescriptor, protected val fRoot: File,
                     protected val callback: TileDownloadListener) : Runnable {

    interface TileDownloadListener {
        fun onTileFailed(tile: TileDescriptor)
        fun onTileDownloaded(tile: TileDescriptor, bytesDownloaded: Int, dirsCreated: Int)
    }

    private val parser = lazy { createParser() }

    /**
     * Only the file path sets this, and each run resets it to 0, so database downloads always
     * report zero directories.
     */
    protected var dirsCreated = 0
        private set
    protected val cancelled = AtomicBoolean(false)

    private fun downloadToFile(tile: TileDescriptor, connection: URLConnection): Int {
        // A tile with no alternative URL writes nothing and returns 0, which run reports as a
        // failure.
        val relPath = tile.getAltUrl() ?: return 0

        dirsCreated = FileUtils2.createDirectories(fRoot, relPath, true)
        val outFile = tile.resolveCacheFile(fRoot)

        var bytesDownloaded = 0L

        try {
            BufferedInputStream(connection.getInputStream()).use { inputStream ->
                FileOutputStream(outFile!!).use { outputStream ->
                    bytesDownloaded = inputStream.copyTo(outputStream)
                }
            }
        } finally {
            // a cancelled download leaves no partial file behind
            if (cancelled.get()) outFile?.delete()
        }

        return bytesDownloaded.toInt()
    }

    /**
     * Errors while reading or inserting are logged and give 0 bytes, which run then treats as a
     * failure.
     */
    private fun downloadToDatabase(db: SQLiteDatabase, tile: TileDescriptor, connection: URLConnection): Int {
        var bytesDownloaded = 0

        try {
            BufferedInputStream(connection.getInputStream()).use { inputStream ->
                bytesDownloaded = parser.value.insertTileStream(db, tile, inputStream)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return bytesDownloaded
    }

    private fun applySslSocketFactory(connection: HttpsURLConnection) {
        try {
            connection.sslSocketFactory = getSslContext().socketFactory
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * Downloads the tile.
     */
    override fun run() {
        try {
            if (cancelled.get()) return

            val connection = URL(tile.key).openConnection() as HttpURLConnection
            // Connecting and reading each time out after 7000 ms, which leads to onTileFailed
            // through the timeout catch.
            connection.readTimeout = 7000
            connection.connectTimeout = 7000

            if (tile.layer.isSslEnabled && connection is HttpsURLConnection) applySslSocketFactory(connection)

            this.dirsCreated = 0

            val bytesDownloaded = tile.layer.database?.let { db -> downloadToDatabase(db, tile, connection) }
                ?: downloadToFile(tile, connection)

            if (cancelled.get() || bytesDownloaded <= 0 || connection.responseCode != HttpURLConnection.HTTP_OK) {
                callback.onTileFailed(tile)
            } else {
                callback.onTileDownloaded(tile, bytesDownloaded, this.dirsCreated)
            }
        } catch (e: InterruptedException) {
            // An interrupt is reported as a failure, marks this downloader cancelled and restores
            // the thread's interrupt flag for the caller.
            callback.onTileFailed(tile)
            cancelled.set(true)
            Thread.currentThread().interrupt()
        } catch (e: SocketTimeoutException) {
            callback.onTileFailed(tile)
            AppLog.logError(e)
        } catch (e: Exception) {
            callback.onTileFailed(tile)
            AppLog.logError(e)
        }
    }

    companion object {
        /**
         * One SSL context, the platform default, is created on first use and shared by all
         * downloaders.
         */
        private val sslContextProvider = lazy { createSslContext() }

        private fun getSslContext(): SSLContext {
            return sslContextProvider.value
        }

        private fun createParser(): MbTilesRepository {
            return MbTilesRepository()
        }

        private fun createSslContext(): SSLContext {
            return SSLContext.getDefault()
        }
    }
}
