package com.miberen.mapapp.backup

import java.io.File

/**
 * Combines a backup file and its type.
 */
class BackupFile(val file: File, val type: BackupFileType) {
    /**
     * Separates database files from waypoint photo files within one backup.
     */
    enum class BackupFileType {
        DB_FILE,
        WP_PHOTO_FILE
    }
}
