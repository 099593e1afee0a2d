/*
 * Delegates archive creation to the view model and returns its file, or null.
 */
package com.miberen.mapapp.backup

import android.content.Context
import java.io.File

internal suspend fun createBackupArchive(backupViewModel: BackupViewModel, context: Context): File? {
    return backupViewModel.createArchive(context)
}
