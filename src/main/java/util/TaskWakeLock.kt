package util

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import com.miberen.mapapp.AppHelper

/**
 * Keeps the CPU awake while a long-running task works and checks the free space of the cache
 * directory when it is acquired: the [Listener] hears whether the task may go on.
 */
class TaskWakeLock(activity: Activity, private val listener: Listener) {

    interface Listener {
        fun onCheckPassed()
        fun onDiskFull()
        fun onLowDiskSpace()
    }

    private val appContext: Context = activity.applicationContext

    private val wakeLock: PowerManager.WakeLock? =
        (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mapapp:lrt")

    fun acquire() {
        wakeLock?.acquire(6 * 60 * 60 * 1000L)
        val free = AppHelper.getBaseCacheDir(appContext).usableSpace
        when {
            free in 0 until FULL_BYTES -> listener.onDiskFull()
            free in FULL_BYTES until LOW_BYTES -> listener.onLowDiskSpace()
            else -> listener.onCheckPassed()
        }
    }

    fun release() {
        if (wakeLock?.isHeld == true) wakeLock.release()
    }

    companion object {
        private const val FULL_BYTES = 1024L * 1024L
        private const val LOW_BYTES = 20L * 1024L * 1024L
    }
}
