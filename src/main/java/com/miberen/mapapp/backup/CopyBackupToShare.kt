package com.miberen.mapapp.backup

import android.app.Activity
import app.util.AppLog
import app.util.FileUtils2
import app.util.SharedFileHelper
import java.io.File
import java.io.IOException

/**
 * Copy the backup zip archive to the shared directory, so that it can be
 * shared with another app.
 */
internal suspend fun copyBackupToSharedDir(backupZipFile: File, activity: Activity): File? {
    // Only IOException is caught. It is logged and gives null, which the exporter reports with a
    // toast.
    try {
        val sharedDir = SharedFileHelper.getSharedDir(activity.applicationContext)
        return FileUtils2.copyFileToDir(backupZipFile, sharedDir)
    } catch (e: IOException) {
        AppLog.logError(e)
    }
    return null
}
