package app.kml

import android.content.Context
import java.io.File

/**
 * Writes data in KML to a KMZ file.
 *
 * @param kmlTrackWriter the [BaseFileExporter] that provides the KML content.
 */
abstract class KmzExporter3(private val kmlTrackWriter: BaseFileExporter) : BaseFileExporter() {

    /**
     * The KML goes to doc.kml in the output file's directory, then is zipped into outFile. If
     * outFile has no parent, doc.kml resolves against the working directory.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, settings: String?): File? {
        /* write kml file */
        val tmp = File(outFile.parentFile, "doc.kml")
        kmlTrackWriter.export(ctx, tmp, items)

        /* zip KML file */
        KmlWriter.writeKmz(tmp, outFile)

        return outFile
    }
}
