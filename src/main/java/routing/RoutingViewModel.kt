/*
 * Binds to an external routing service when constructed, sends it one fixed route request on
 * demand, and reports state through four LiveData fields. The init block only starts the binding,
 * and the service interface arrives later in serviceConnection, so requestRoute can do nothing
 * until onServiceConnected has run. Each request makes the blocking binder call on the IO
 * dispatcher, then sets the result, error and loading flag on the main thread. onCleared unbinds
 * and drops the service reference.
 */
package routing

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.ipc.IRouterService
import app.util.AppLog
import app.util.ErrorFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoutingViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * True once bindService accepts the binding or the connection arrives, and reset to false when
     * requestRoute finds no service.
     */
    val boundLiveData = MutableLiveData(false)
    val loadingLiveData = MutableLiveData(false)
    val errorLiveData = MutableLiveData("")
    val resultLiveData = MutableLiveData("")

    /**
     * Null until onServiceConnected runs, and set back to null on disconnect or clear.
     */
    private var routingService: IRouterService? = null
    private var serviceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            routingService = IRouterService.Stub.asInterface(binder)
            serviceBound = true
            boundLiveData.value = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            routingService = null
            serviceBound = false
        }
    }

    init {
        try {
            val context = app.applicationContext
            val bIntent = Intent()
            bIntent.setClassName("btools.routingapp", "btools.routingapp.BRouterService")
            // A false return means the binding could not be started; the connection itself is
            // delivered later through serviceConnection.
            val bound = context.bindService(bIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            boundLiveData.value = bound
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    fun requestRoute() {
        // Copied to a local so a disconnect during the request cannot null the reference that the
        // coroutine uses.
        val service = routingService
        if (service != null) {
            try {
                loadingLiveData.value = true
                // Fixed sample request between two points, returned as GPX
                val bundle = Bundle()
                bundle.putInt("fast", 0)
                bundle.putString("trackFormat", "gpx")
                bundle.putString("v", "bicycle")
                bundle.putDoubleArray("lats", doubleArrayOf(50.925835, 50.925869))
                bundle.putDoubleArray("lons", doubleArrayOf(7.030177, 7.039211))
                bundle.putInt("timode", 3)
                // Main dispatcher so the LiveData value setters run on the main thread, while
                // withContext moves the blocking binder call to IO.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val gpx = withContext(Dispatchers.IO) {
                            service.request(bundle)
                        }
                        // A null reply leaves resultLiveData unchanged and sets no error.
                        if (gpx != null) {
                            resultLiveData.value = gpx
                            AppLog.logDebug("result: $gpx")
                        }
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        errorLiveData.value = ErrorFormatter.formatMessage(e, getApplication<Application>().applicationContext)
                    }
                    loadingLiveData.value = false
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                errorLiveData.value = ErrorFormatter.formatMessage(e, getApplication<Application>().applicationContext)
            }
        } else boundLiveData.value = false
    }

    override fun onCleared() {
        // unbindService throws if this connection was never registered, for example when
        // bindService failed in init, so the call is guarded.
        try {
            getApplication<Application>().applicationContext.unbindService(serviceConnection)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        routingService = null
        serviceBound = false
        super.onCleared()
    }
}
