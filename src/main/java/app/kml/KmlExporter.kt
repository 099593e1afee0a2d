/*
 * Exports items as KMZ: KmlWriter2 writes doc.kml next to outFile, then writeKmz zips it into
 * outFile and deletes doc.kml.
 */
package app.kml

import android.content.Context
import java.io.File

class KmlExporter : BaseFileExporter() {

    private val docWriter = KmlWriter2()

    override fun export(ctx: Context, outFile: File, items: List<*>, subTitle: String?): File {
        val kmlFile = File(outFile.parentFile, "doc.kml")
        docWriter.export(ctx, kmlFile, items)
        KmlWriter.writeKmz(kmlFile, outFile)
        return outFile
    }
}
