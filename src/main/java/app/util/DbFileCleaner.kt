package app.util

import java.io.File

object DbFileCleaner {
    /**
     * Delete SQLite sidecar files (WAL support).
     *
     * @param dbFile the target database file
     */
    fun deleteSqliteSidecars(dbFile: File) {
        // In WAL mode SQLite keeps "-shm" and "-wal" files beside the database. A failed delete is
        // only logged, never thrown.
        val shm = File(dbFile.parentFile, dbFile.name + "-shm")
        if (shm.exists()) {
            val deleted = shm.delete()
            AppLog.log("${shm.absolutePath} deleted: $deleted")
        }

        val wal = File(dbFile.parentFile, dbFile.name + "-wal")
        if (wal.exists()) {
            val deleted = wal.delete()
            AppLog.log("${wal.absolutePath} deleted: $deleted")
        }
    }
}
