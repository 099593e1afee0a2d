package app.util

/** Logs this exception (tagged), as the WMS legend's loader does on a failed capabilities request. */
fun Throwable.log() = AppLog.logErrorTagged(this)
