package app.util

import android.content.Context
import java.io.File
import java.text.DateFormat

/**
 * Simple app logging.
 */
object AppLog {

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

    @JvmStatic
    fun logErrorTagged(t: Throwable, logTag: String = "com.example.mapapp") {
    }
}
