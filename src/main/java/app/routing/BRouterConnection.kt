/*
 * Binds to an external routing service when a subclass is constructed and gives subclasses its
 * AIDL interface through service. Binding is asynchronous, so service stays null until
 * onServiceConnected runs and becomes null again on disconnect; subclasses should read it once per
 * call and handle null.
 */
package app.routing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.ipc.IRouterService
import app.util.AppLog

abstract class BRouterConnection protected constructor(private val context: Context) {
    protected var service: IRouterService? = null
        private set
    private var connected = false
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            this@BRouterConnection.service = IRouterService.Stub.asInterface(binder)
            connected = true
            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
            connected = false
        }
    }

    init {
        try {
            val intent = Intent().apply {
                setClassName("btools.routingapp", "btools.routingapp.BRouterService")
            }
            // If bindService returns false or throws (the exception is only logged), no callback
            // arrives and service stays null.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }
}
