/*
 * Binds to TrackingService as soon as it is constructed and exposes the returned TrackingBinder
 * through boundService. The ServiceConnection sets boundService and the bound flag on connect,
 * clears them on disconnect, and notifies the optional listener once the binder arrives. Callers
 * should call unbind when finished.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.util.AppLog

class TrackingServiceConnector(
    private val context: Context,
    private val listener: TrackingServiceListener? = null
) {

    /**
     * Becomes true only after onServiceConnected runs, not when bindService is called.
     */
    private var bound = false
    var boundService: TrackingService.TrackingBinder? = null
        private set


    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast throws ClassCastException if the service returns any binder other than a
            // TrackingBinder.
            boundService = service as TrackingService.TrackingBinder
            bound = true
            listener?.onTrackingServiceConnected(boundService!!)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            boundService = null
            bound = false
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later, on the
     * main thread.
     */
    init {
        Intent(context, TrackingService::class.java).also { intent ->
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun unbind() {
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                AppLog.i(e)
            } finally {
                // Reset even when unbinding throws, so repeated calls do nothing.
                bound = false
            }
        }
    }

    interface TrackingServiceListener {
        fun onTrackingServiceConnected(service: TrackingService.TrackingBinder)
    }
}
