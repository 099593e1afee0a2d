package com.miberen.mapapp.util

import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import app.util.AppLog

/**
 * The app's uncaught-exception handling ([com.miberen.mapapp.MapApplication] installs it): logs the crash, opens
 * [RecoveryStartActivity] in a fresh task (it clears the layer selection and restarts the start screen with
 * `recovery_mode`) and ends the crashed process.
 */
class RecoveryExceptionHandler private constructor(private val app: Context) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            Log.e("RecoveryExceptionHandler", "uncaught exception in ${t.name}", e)
            e.printStackTrace()
            AppLog.logErrorTagged(e)
            app.startActivity(Intent(app, RecoveryStartActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } finally {
            Process.killProcess(Process.myPid())
        }
    }

    companion object {
        fun install(ctx: Context) {
            Thread.setDefaultUncaughtExceptionHandler(RecoveryExceptionHandler(ctx.applicationContext))
        }
    }
}
