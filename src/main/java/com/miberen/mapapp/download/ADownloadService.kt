/*
 * Runs HTTP downloads inside an Android service on a small thread pool. Each download is written
 * to a temporary file next to its destination and renamed once the whole body has arrived.
 * Requests arrive through onStartCommand, are de-duplicated by URL and kept in tasks while a
 * DownloadTask runs on the executor. Each task reports back through dispatchProgress,
 * broadcastComplete and broadcastFailure. Progress is forwarded to bound listeners and to one
 * shared notification via mainHandler. Cancelling only sets a flag that the worker checks between
 * reads, and onCreate must build the executor before anything is submitted.
 */
package com.miberen.mapapp.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.ServiceHooks
import com.miberen.mapapp.ChannelSupport
import com.miberen.mapapp.R.drawable as IconIds
import com.miberen.mapapp.R.string as StringRes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor.AbortPolicy
import java.util.concurrent.TimeUnit

/**
 * Downloads stuff from the internets.
 *
 */
class ADownloadService : Service(), ServiceHooks.Hooks {

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "ADownloadService"
        /**
         * Every request uses this one ID, so the progress, complete and failure notifications of
         * concurrent downloads replace each other instead of stacking.
         */
        private const val NOTIFICATION_ID_PROGRESS = 123
    }

    private val binder = LocalBinder()

    /**
     * Keyed by ARequest's equals/hashCode, which ignore the mutable fields. An entry lives from
     * enqueue until broadcastComplete or broadcastFailure removes it. Guarded by
     * synchronized(tasks) because worker threads also remove entries.
     */
    private val tasks = HashMap<ARequest, DownloadTask>()

    /**
     * Changed through LocalBinder and iterated inside mainHandler posts whenever progress is
     * dispatched.
     */
    private val listeners = ArrayList<DownloadListener>()

    /**
     * Built in onCreate and cleared in onDestroy; while it is null, the safe call in enqueue
     * submits nothing.
     */
    private var executor: ThreadPoolExecutor? = null

    /**
     * Moves progress callbacks from worker threads onto the main thread before listeners and
     * notifications are touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Worker for a single request, run on the executor; callback is the owning service, which
     * receives progress and the final complete or failure broadcast.
     */
    class DownloadTask(
        private val request: ARequest,
        private val callback: ADownloadService
    ) : Runnable {

        companion object {
            /**
             * Minimum gap in milliseconds between two intermediate progress reports; the final
             * report ignores it.
             */
            const val REPORTING_PROGRESS_RATE_IN_MS = 500
        }

        // Starts at 0, so the very first onProgress call always passes the throttle.
        private var lastReportTime = 0L

        private var outputFile: File? = null

        // A value of -1 means unknown, in which case download asks the server for the length.
        private var totalBytes = request.totalLength

        // Set from other threads by cancelTask or cancelAll. The copy loop checks it before each
        // write, so a cancel takes effect within one 8 KB chunk.
        var cancelled = false

        private var running = false

        @Throws(IOException::class)
        private fun download(request: ARequest) {
            val u = URL(request.url)
            val c = u.openConnection() as HttpURLConnection
            c.connectTimeout = 5000
            c.readTimeout = 10000

            // Reading the response code sends the request, so the length comes from the same
            // connection that later streams the body.
            if (totalBytes == -1L) {
                totalBytes = fetchContentLength(c)
            }

            val outFile = request.destUri.toFile()
            outputFile = outFile
            // Bytes go to a sibling ".dwn" file first, so the destination appears only after a
            // complete read; for example, a.zip is written as a.zip.dwn.
            val outPartFile = File(outFile.parentFile, "${outFile.name}.dwn")
            var readOverall = 0L
            try {
                FileOutputStream(outPartFile).use { fos ->
                    c.inputStream.use { inputStream ->
                        val buff = ByteArray(8192)
                        // onProgress receives the running total after the next read has already
                        // been issued. The loop ends when read returns -1 or the task is
                        // cancelled.
                        var readThisTime = inputStream.read(buff)
                        while ((!cancelled) && (readThisTime >= 0)) {
                            fos.write(buff, 0, readThisTime)
                            readOverall += readThisTime
                            readThisTime = inputStream.read(buff)
                            onProgress(readOverall)
                        }
                    }
                }

                // The rename and the final report happen only when not cancelled; finished = true
                // skips the 500 ms throttle.
                if (!cancelled) {
                    outPartFile.renameTo(outFile)
                    callback.dispatchProgress(request, readOverall, totalBytes, true)
                }
            } catch (e: Exception) {
                AppLog.e(e)
                throw e
            } finally {
                // A cancelled download removes both the partial file and any destination file that
                // already exists.
                if (cancelled) {
                    if (outFile.exists()) {
                        outFile.delete()
                    }
                    if (outPartFile.exists()) {
                        outPartFile.delete()
                    }
                }
            }
        }

        // Returns the server's Content-Length only for a 200 response. Any other status, a missing
        // header or an exception gives -1.
        private fun fetchContentLength(c: HttpURLConnection): Long {
            try {
                if (c.responseCode == HttpURLConnection.HTTP_OK) {
                    return c.contentLength.toLong()
                }
            } catch (e: Exception) {
                AppLog.e(e)
            }
            return -1L
        }

        fun onProgress(overallProgress: Long) {
            AppLog.d("progressMade: $overallProgress")
            val t = System.currentTimeMillis()
            // Suppose the last report was at 1000 ms: a call at 1200 ms is skipped because 200 <
            // 500, and one at 1600 ms is sent because 600 >= 500.
            if ((t - lastReportTime) >= REPORTING_PROGRESS_RATE_IN_MS) {
                callback.dispatchProgress(request, overallProgress, totalBytes)
                lastReportTime = t
            }
        }

        // Turns the outcome of download into a broadcast. A completion is sent when not cancelled,
        // and a failure with the default message when cancelled. A failure with the formatted
        // error is sent when an exception arrives before any cancel.
        override fun run() {
            try {
                running = true
                download(request)
                if (!cancelled) {
                    callback.broadcastComplete(request)
                } else {
                    callback.broadcastFailure(request)
                }
            } catch (e: SocketTimeoutException) {
                AppLog.e(e)
                if (!cancelled) {
                    callback.broadcastFailure(request, ErrorFormatter.format(e))
                }
            } catch (e: Exception) {
                AppLog.e(e)
                // outputFile stays null if the exception happened before the destination was
                // resolved.
                outputFile?.let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
                if (!cancelled) {
                    callback.broadcastFailure(request, ErrorFormatter.format(e))
                }
            } finally {
                running = false
            }
        }
    }

    //*****************************  ServiceHooks  ******************************//

    override fun onResume() {

    }

    override fun onPause() {

    }

    //******************************  Service  **********************************//

    override fun onBind(intent: Intent?) = binder

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before enqueue posts the first notification.
        createNotificationChannel()

        if (executor == null) {
            // Gives one core thread, at most three threads, a queue of three, and idle extra
            // threads kept for 5000 seconds.
            executor = createExecutor(1, 3, 5000L)
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts running workers and discards queued tasks.
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }

    /**
     * Accepts either a whole parcelled ARequest under "request", or the four extras url, dest_uri,
     * title and contentTypeId. If any of the four is missing, the intent is ignored.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        intent.extras?.let { bndl ->
            if (bndl.containsKey("request")) {
                bndl.getParcelable<ARequest>("request")?.let {
                    enqueue(it)
                }
            } else {
                val url = bndl.getString("url", null)
                val destUri = bndl.getParcelable<Uri>("dest_uri")
                val title = bndl.getString("title", null)
                val contentTypeId = bndl.getString("contentTypeId", null)
                if (url != null && destUri != null && title != null && contentTypeId != null) {
                    val req = ARequest(url, destUri, title, contentTypeId)
                    enqueue(req)
                }
            }
        }
        // The system does not recreate the service after killing it unless a new intent arrives.
        return START_NOT_STICKY
    }

    /**
     * Enqueue the given request.
     *
     */
    private fun enqueue(request: ARequest) {
        // Filter equal URLs
        synchronized(tasks) {
            // A URL already present in tasks is dropped silently, even if its destination differs.
            // Once the earlier task completes or fails, its entry is removed and the URL can be
            // queued again.
            tasks.keys.indexOfFirst { it.url == request.url }.takeIf { it > -1 }?.let {
                return
            }
        }

        // The progress notification is shown at 0 % before the task is submitted.
        if (request.showNotification) showNotification(
            NOTIFICATION_ID_PROGRESS,
            buildProgressNotification(request)
        )

        val task = ADownloadService.DownloadTask(request, this)
        synchronized(tasks) { tasks[request] = task }
        try {
            // With this pool, the first task runs on the core thread and the next three wait in
            // the queue. The fifth and sixth start extra threads, and a seventh concurrent submit
            // is rejected.
            executor?.submit(task)
        } catch (e: RejectedExecutionException) {
            AppLog.e(e)
            // A rejected task is treated as a failure with the default message, which also removes
            // its map entry.
            broadcastFailure(request)
        }
    }

    /**
     * Cancel the given task.
     */
    private fun cancelTask(request: ARequest) {
        // Only flags the task. The worker stops at its next loop check, deletes its files and then
        // sends a failure broadcast from run.
        val task = synchronized(tasks) { tasks[request] }
        task?.cancelled = true
    }

    /**
     * Replaces the shared progress notification with a failure notification and announces the
     * failure with the destination, URL and message.
     */
    private fun broadcastFailure(request: ARequest, errMsg: String = getString(StringRes.defaultErrorMessage)) {
        synchronized(tasks) { tasks.remove(request) }

        if (request.showNotification) {
            showNotification(NOTIFICATION_ID_PROGRESS, buildStatusNotification(request))
        }

        // Sent through the context's global broadcast, whereas the completion stays in-process
        // through LocalBroadcastManager.
        Intent("ADOWNLOAD_FAILED").apply {
            putExtra("uriString", request.destUri.toString())
            putExtra("url", request.url)
            putExtra("errMsg", errMsg)
            applicationContext.sendBroadcast(this)
        }
    }

    private fun broadcastComplete(request: ARequest) {
        synchronized(tasks) { tasks.remove(request) }

        // No notification is posted here; the complete notification comes from postFinalProgress,
        // posted to the main thread just before this runs on the worker.
        Intent(applicationContext, ADownloadService::class.java).apply {
            action = "ADOWNLOAD_COMPLETE"
            putExtra("uriString", request.destUri.toString())
            putExtra("url", request.url)
            putExtra("contentTypeId", request.contentTypeID)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(this)
        }
    }

    /**
     * Interface for listeners interested in download progress.
     *
     */
    interface DownloadListener {
        fun onProgressUpdated(request: ARequest, readOverall: Long, contentLength: Long)
        fun onProgressFinished(request: ARequest, readOverall: Long, contentLength: Long)
    }

    private fun postProgress(request: ARequest, readOverall: Long, contentLength: Long) {
        mainHandler.post {
            listeners.forEach {
                it.onProgressUpdated(request, readOverall, contentLength)
            }
            if (request.showNotification) {
                // For example, 2,500,000 of 10,000,000 bytes gives 0.25 × 100, which is 25.
                val pct = ((readOverall / contentLength.toDouble()) * 100).toInt()
                showNotification(
                    NOTIFICATION_ID_PROGRESS,
                    buildProgressNotification(request, pct)
                )
            }
        }
    }

    /**
     * Listeners get the final totals and the shared notification switches to the complete state.
     */
    private fun postFinalProgress(request: ARequest, readOverall: Long, contentLength: Long) {
        mainHandler.post {
            listeners.forEach {
                it.onProgressFinished(request, readOverall, contentLength)
            }
            if (request.showNotification) {
                showNotification(NOTIFICATION_ID_PROGRESS, buildCompleteNotification(request))
            }
        }
    }

    /**
     * Called from the worker thread. Both branches only post to mainHandler, so listeners run
     * later on the main thread.
     */
    private fun dispatchProgress(
        request: ARequest,
        readOverall: Long,
        contentLength: Long,
        finished: Boolean = false
    ) {
        AppLog.d("progressMade: $readOverall / $contentLength / $finished")
        if (finished) {
            postFinalProgress(request, readOverall, contentLength)
        } else {
            postProgress(request, readOverall, contentLength)
        }
    }

    /**
     * The local binder class
     *
     */
    inner class LocalBinder : Binder() {

        /**
         * Cancels given request.
         *
         */
        fun cancel(request: ARequest) {
            cancelTask(request)
        }

        /**
         * Add a download listener.
         *
         */
        fun addListener(l: DownloadListener) {
            // An ArrayList allows duplicates, so a listener added twice is called twice until it
            // is removed twice.
            listeners.add(l)
        }

        /**
         * Remove a download listener.
         */
        fun removeListener(l: DownloadListener) {
            listeners.remove(l)
        }

    }

    /**
     * Flags every task in the map, including queued ones. These still start, see the flag before
     * their first write, clean up and report failure.
     */
    override fun cancelAll() {
        synchronized(tasks) {
            tasks.values.forEach {
                it.cancelled = true
            }
        }
    }

    private fun showNotification(notificationId: Int, notification: Notification) {
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Tapping opens the request's contentIntent when one is set, and the notification dismisses
     * itself.
     */
    private fun buildStatusNotification(request: ARequest): Notification {
        val contentIntent: PendingIntent? = request.contentIntent
        val nameId = StringRes.failedTitle
        val b = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(IconIds.notificationIcon)
            .setContentTitle(getString(nameId))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (contentIntent != null) {
            b.setContentIntent(contentIntent)
        }
        return b.build()
    }

    private fun buildCompleteNotification(request: ARequest): Notification {
        val contentIntent: PendingIntent? = request.contentIntent
        val nameId = StringRes.completeTitle
        val b = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(IconIds.notificationIcon)
            .setContentTitle(getString(nameId))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (contentIntent != null) {
            b.setContentIntent(contentIntent)
        }
        return b.build()
    }

    private fun buildProgressNotification(
        request: ARequest,
        progress: Int = 0
    ): Notification {
        // A determinate bar out of 100 with no sound; it is not auto-cancelled, so it stays until
        // replaced.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(IconIds.notificationIcon)
            .setContentTitle(getString(StringRes.progressTitle))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(null)
            .setProgress(100, progress, false)
            .setAutoCancel(false).build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; the channel's name string also serves as its
        // description, and its sound is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(StringRes.channelName)
            val description = getString(StringRes.channelName)

            ChannelSupport.setup()
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                this.description = description
                setSound(null, null)
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createExecutor(
        numberOfThreads: Int, poolSize: Int, keepAliveTimeInS: Long
    ): ThreadPoolExecutor {
        // The queue capacity equals the maximum pool size, and AbortPolicy makes submit throw
        // RejectedExecutionException once both are full.
        return ThreadPoolExecutor(
            numberOfThreads, poolSize, keepAliveTimeInS, TimeUnit.SECONDS,
            LinkedBlockingQueue(poolSize),
            ThreadFactory { r ->
                Thread(r)
            }, AbortPolicy()
        )
    }
}
