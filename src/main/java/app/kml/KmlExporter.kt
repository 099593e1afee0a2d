package app.kml

import android.content.Context
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.model.WayPoint
import java.io.File

class KmlExporter : BaseFileExporter() {

    private val docWriter = KmlWriter2()

    override fun export(ctx: Context, outFile: File, items: List<WayPoint>, subTitle: String?): File {
        val kmlFile = File(outFile.parentFile, "doc.kml")
        Exporter.ExportDefaults.export(docWriter, ctx, kmlFile, items)
        KmlWriter.writeKmz(kmlFile, outFile)
        return outFile
    }
}
