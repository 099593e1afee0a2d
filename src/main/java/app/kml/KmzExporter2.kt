package app.kml

import android.content.Context
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Export to KMZ with optionally including photos.
 *
 * @param ctx the `Context` to be used
 * @param includePhotos set to true to include photos, false to ignore them
 */
class KmzExporter2 (
    ctx: Context,
    private val includePhotos: Boolean
) : BaseFileExporter() {

    private val resolver = ContextHelper(ctx)

    /**
     * Helper to add files to the ZIP.
     *
     * @param zipOut the `ZipOutputStream` to be used
     * @param file the `File` to be added
     * @param dirName the optional directory name, `null` for root directory
     * @throws FileNotFoundException on file-not-found
     */
    @Throws(FileNotFoundException::class)
    private fun addFileEntry(zipOut: ZipOutputStream, file: File, dirName: String? = null) {
        FileInputStream(file).use { fis ->
            val ze = ZipEntry(if (dirName == null) file.name else dirName + "/" + file.name)
            zipOut.putNextEntry(ze)
            fis.copyTo(zipOut)
            zipOut.closeEntry()
        }
    }

    override fun export(ctx: Context, outFile: File, items: List<*>, unused: String?): File {
        // doc.kml is written beside outFile and left in place after zipping.
        val kmlFile = File(outFile.parentFile, "doc.kml")
        resolver.export(ctx, kmlFile, items, null)

        ZipOutputStream(FileOutputStream(outFile)).use { zipOut ->
            addFileEntry(zipOut, kmlFile)

            if (includePhotos) {
                // add the existing photo files of the waypoints to the "files" directory
                for (item in items.filterIsInstance<WayPoint>()) {
                    // Waypoints without a photo extra, or whose file no longer exists, are skipped
                    // without error.
                    if (item.hasExtra("wp_photo_file")) {
                        val file = item.getExtra("wp_photo_file") as File?
                        if (file != null && file.exists()) {
                            addFileEntry(zipOut, file, "files")
                        }
                    }
                }
            }
        }
        return outFile
    }
}
