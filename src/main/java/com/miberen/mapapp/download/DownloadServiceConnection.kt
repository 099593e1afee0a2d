/*
 * Binds to ADownloadService as soon as it is constructed, using BIND_AUTO_CREATE so the service is
 * created if it is not running. On connection the binder is cast to LocalBinder, cached and passed
 * to the optional listener, and a disconnect clears it. The owner releases the binding with
 * unbind, which acts only while the bound flag is set.
 */
package com.miberen.mapapp.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.util.AppLog

/**
 * Connection to the `ADownloadService`.
 */
class DownloadServiceConnection(private val context: Context, private val listener: ServiceBinderListener?) {

    companion object

    /**
     * Callback for when the service has been bound.
     */
    interface ServiceBinderListener {
        fun onServiceBound(serviceBinder: com.miberen.mapapp.download.ADownloadService.LocalBinder)
    }

    /**
     * True only between onServiceConnected and either a disconnect or unbind.
     */
    private var bound = false
    private var serviceBinder: com.miberen.mapapp.download.ADownloadService.LocalBinder? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast throws a ClassCastException if the service returns any other binder type.
            serviceBinder = service as com.miberen.mapapp.download.ADownloadService.LocalBinder
            bound = true
            listener?.onServiceBound(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            serviceBinder = null
            bound = false
        }
    }

    init {
        val bIntent = Intent(context, com.miberen.mapapp.download.ADownloadService::class.java)
        context.bindService(bIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        if (bound) {
            try {
                // Failures from unbindService are only logged, and the finally block clears bound
                // either way, so a second call does nothing.
                context.unbindService(serviceConnection)
            } catch (e: Exception) {
                AppLog.i(e)
            } finally {
                bound = false
            }
        }
    }
}
