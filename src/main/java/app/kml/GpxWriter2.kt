/*
 * Writes each WayPoint entry as a wpt element after the shared GPX header and skips all other
 * entries. The point writer emits lat/lon, elevation and time; the lambda then adds the name and
 * description before the element closes. The target file is overwritten and then returned.
 */
package app.kml

import android.content.Context
import app.util.XmlWriter
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.io.OutputStreamWriter

/**
 * Writes waypoints to a GPX 1.1 file.
 *
 * @param creator the value of the "creator" attribute (the app name)
 */
class GpxWriter2(private val creator: String) : Exporter {

    override fun export(ctx: Context, baseDir: File, entities: List<*>, name: String?): File {
        OutputStreamWriter(baseDir.outputStream(), Charsets.UTF_8).buffered().use { bw ->
            GpxExporter.writeHeader(bw, creator, name)
            for (item in entities) {
                val wp = item as? WayPoint ?: continue
                GpxExporter.writePoint(bw, "wpt", wp) {
                    it.write(XmlWriter.elementString("name", XmlWriter.escape(wp.getName())))
                    it.write(XmlWriter.elementString("desc", XmlWriter.escape(wp.getDescription())))
                }
            }
            bw.write(XmlWriter.closeTag("gpx"))
        }
        return baseDir
    }
}
