/*
 * Collects the app's logging calls in one singleton. The short aliases forward to logDebug, log or
 * logErrorTagged, and the two top-level functions at the end forward to the object, so callers can
 * log without naming it. Its only mutable state is an optional log file reference, which
 * deleteLogFile removes from disk and then forgets.
 */
package app.util

import android.content.Context
import java.io.File
import java.text.DateFormat

/**
 * Simple app logging.
 */
object AppLog {

    /**
     * Built on first access, with a medium date style and a long time style.
     */
    private val dateFormat = lazy {
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.LONG
        )
    }
    private var logFile: File? = null

    fun getLogFile() = logFile

    fun init(ctx: Context) {
    }

    fun log(msg: String?, tag: String = "com.example.mapapp") {
    }

    @JvmStatic
    fun logDebug(msg: String?) {
    }

    fun warn(warnMsg: String) {
    }

    @JvmStatic
    fun d(msg: String?) = logDebug(msg)

    fun trace(msg: String?) = logDebug(msg)

    @JvmStatic
    fun logInfo(msg: String?) = log(msg)

    @JvmStatic
    fun e(t: Throwable) = logErrorTagged(t)

    fun i(t: Throwable) = log(t.toString())

    fun deleteLogFile() {
        logFile?.apply {
            if (exists()) {
                this.delete()
                logFile = null
            }
        }
    }

    @JvmStatic
    fun logError(t: Throwable) = logErrorTagged(t)

    fun logException(t: Throwable) = logErrorTagged(t)

    @JvmStatic
    fun logErrorTagged(t: Throwable, logTag: String = "com.example.mapapp") {
    }
}

fun logError(t: Throwable) = AppLog.logError(t)

fun logErrorTagged(t: Throwable, logTag: String = "com.example.mapapp") = AppLog.logErrorTagged(t, logTag)
