/*
 * Copies a backup file into the shared directory taken from the activity's application context and
 * returns the copied file.
 */
package com.miberen.mapapp.backup

import app.util.AppLog
import app.util.FileUtils2
import app.util.SharedFileHelper
import java.io.File
import java.io.IOException

/**
 * Copy the backup file to the sharedDir.
 */
internal suspend fun copyBackupToSharedDir(
    backupFile: File,
    activity: BackupActivity
): File? {
    return try {
        FileUtils2.copyFileToDir(backupFile, SharedFileHelper.getSharedDir(activity.applicationContext))
    } catch (ex: IOException) {
        // An IOException is logged and turned into a null result instead of propagating.
        AppLog.i(ex)
        null
    }
}
