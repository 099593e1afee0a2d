/*
 * Extracts every entry of a zip archive into a destination directory, creating parent folders as
 * needed and writing each file entry through copyToFile.
 */
package app.util

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile

object FileUtils {

    private fun copyToFile(stream: InputStream, file: File) {
        try {
            // Logs and rethrows, so one failed write stops the whole unzip.
            BufferedOutputStream(FileOutputStream(file)).use { stream.copyTo(it) }
        } catch (e: Exception) {
            AppLog.e(e)
            throw e
        }
    }

    /**
     * Unzip entire archive.
     *
     * @param zipFilePath   zip file to decompress.
     * @param destDir       uncompress location.
     */
    fun unzip(zipFilePath: File, destDir: File) {
        ZipFile(zipFilePath).use { zipFile ->
            val entries = zipFile.entries().asSequence()
            for (entry in entries) {
                zipFile.getInputStream(entry).use { stream ->
                    // skip entries whose name would place them outside destDir
                    val target = File(destDir, entry.name)
                    // The trailing separator matters. With destDir /data/x, an entry ../xy/a
                    // resolves to /data/xy/a, which starts with /data/x but not with /data/x/, so
                    // it is skipped. return@use skips only this entry.
                    if (!target.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) return@use
                    if (!entry.isDirectory) {
                        val destFile = File(destDir, entry.name)
                        destFile.parentFile?.mkdirs()
                        copyToFile(stream, destFile)
                    } else {
                        File(destDir, entry.name).mkdirs()
                    }
                }
            }
        }
    }

}
