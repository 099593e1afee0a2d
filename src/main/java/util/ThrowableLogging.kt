package util

import app.util.AppLog

/** Logs this error with the app's tag (the `logErrorTagged` of [AppLog]). */
fun Throwable.logErrorTagged() = AppLog.logErrorTagged(this)
