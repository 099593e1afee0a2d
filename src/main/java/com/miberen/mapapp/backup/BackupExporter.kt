/*
 * Copies a backup zip into the shared directory on the IO dispatcher. If the activity still passes
 * DeviceUtils.isUsable, it then opens a share for the copy, or shows a failure toast when the copy
 * returned null.
 */
package com.miberen.mapapp.backup

import android.app.Activity
import android.widget.Toast
import com.miberen.mapapp.R.string as StringRes
import app.util.DeviceUtils
import app.util.SharedFileHelper
import com.miberen.mapapp.AppHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Export the [backupZipFile] with share intent.
 */
internal suspend fun exportBackup(activity: Activity, backupZipFile: File) {
    val sharedCopyBackupZipFile = withContext(Dispatchers.IO) {
        copyBackupToSharedDir(backupZipFile, activity)
    }
    if (DeviceUtils.isUsable(activity)) {
        sharedCopyBackupZipFile?.let {
            // For example, package com.x at version 1.2 gives com.x_1.2.atlbackup, which is passed
            // with a leading space.
            val fileName =
                activity.packageName + "_" + AppHelper.getVersionName(activity) + ".atlbackup"
            SharedFileHelper.shareFileWithBody(activity, it, null, " $fileName", "", "application/zip")
        } ?: run {
            Toast.makeText(activity, StringRes.backup_share_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
