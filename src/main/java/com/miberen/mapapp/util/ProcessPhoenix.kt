package com.miberen.mapapp.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Restarts the app: starts its launcher activity in a fresh task and ends this process, so that settings read
 * once at start (cache root, locale) take effect.
 */
object ProcessPhoenix {

    fun restart(context: Context) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(launch)
        (context as? Activity)?.finish()
        Process.killProcess(Process.myPid())
    }
}
